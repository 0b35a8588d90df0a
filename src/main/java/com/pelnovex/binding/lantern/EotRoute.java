package com.pelnovex.binding.lantern;

import com.pelnovex.binding.endoftimes.EyeSocketBlock;
import com.pelnovex.binding.endoftimes.EyeballData;
import com.pelnovex.binding.endoftimes.VoidCurrentBlock;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Leads for goals in the End of Times: from spire to spire along the void currents, into the
 * goal eyeball through one of its currents, and out of a wrong eyeball the same way.
 */
final class EotRoute {
    private EotRoute() {}

    /**
     * Half-width, in blocks, of the box searched around an eyeball's rift spot, so rifts up to 10
     * blocks away on each axis are found.
     */
    private static final double WOUND = 10.0;

    /**
     * The lead toward an End eyeball: inside it, to {@code inside}; inside another, out through
     * one of its currents; otherwise spire by spire along the currents. Null while standing in a
     * void current.
     */
    @Nullable
    static Lead to(ServerPlayer player, ServerLevel level, VoidTerrain.Eyeball goal, Vec3 inside,
            String insideLine, double insideReach, String line) {
        int seed = VoidTerrain.seed(level.getSeed());
        Vec3 pos = player.position();
        // In a void current the lead is null, and this is checked before any terrain lookup.
        if (level.getBlockState(player.blockPosition()).getBlock() instanceof VoidCurrentBlock) return null;
        VoidTerrain.Eyeball in = VoidTerrain.eyeballHolding(pos, seed);
        // Already inside the goal eyeball: the lead goes straight to the spot inside, and the
        // trail is walked.
        if (in != null && in.key() == goal.key()) return new Lead(inside, inside, insideLine, insideReach, true);
        if (in != null) { // out through a current, toward the right eye, then in
            // Inside the wrong eyeball, the lead is the mouth of its third current, so eyeCurrents
            // must return at least three. The goal stays inside the right eyeball.
            return new Lead(VoidTerrain.eyeCurrents(in, seed).get(2).p0(), inside, "message.binding.lantern.eot_out", insideReach, true);
        }
        VoidTerrain.Spire here = VoidTerrain.spireHolding(pos, seed);
        // Between islands there is no ground to path over, so the lead is not walked and the trail
        // is drawn straight.
        if (here == null) { // adrift: the nearest island at least
            VoidTerrain.Spire near = VoidTerrain.nearestSpire(pos.x, pos.z, seed);
            return new Lead(Vec3.atBottomCenterOf(near.summit()), inside, line, insideReach, false);
        }
        // On the spire that anchors the goal, the lead is the mouth of the goal's first current,
        // its pupil.
        if (here.i() == goal.ai() && here.j() == goal.aj()) // to its pupil, then in
            return new Lead(VoidTerrain.eyeCurrents(goal, seed).get(0).p0(), inside, "message.binding.eot_guide_pupil", insideReach, true);
        VoidTerrain.Spire next = VoidTerrain.nextHop(here.i(), here.j(), goal.ai(), goal.aj(), seed);
        // With no next hop or no current to it, the trail is drawn straight to the goal centre or
        // the next summit.
        if (next == null) return new Lead(Vec3.atCenterOf(goal.center()), inside, line, insideReach, false);
        VoidTerrain.Current current = VoidTerrain.currentTo(here.i(), here.j(), next.i(), next.j(), seed);
        if (current == null) return new Lead(Vec3.atBottomCenterOf(next.summit()), inside, line, insideReach, false);
        // 16.0 is 4 blocks squared. Within 4 blocks of the current's mouth the step line replaces
        // the caller's line.
        boolean atMouth = current.p0().distanceToSqr(pos) < 16.0;
        return new Lead(current.p0(), inside, atMouth ? "message.binding.eot_guide_step" : line, insideReach, true);
    }

    /**
     * The lead to an eye: inside an eyeball, its nearest sighted socket or else its open rift;
     * otherwise the nearest eyeball that still has eyes. Null while standing in a void current.
     */
    @Nullable
    static Lead eye(ServerPlayer player, ServerLevel level) {
        int seed = VoidTerrain.seed(level.getSeed());
        Vec3 pos = player.position();
        if (level.getBlockState(player.blockPosition()).getBlock() instanceof VoidCurrentBlock) return null;
        EyeballData ripped = EyeballData.get(level);
        // inside an eyeball: a socket still holding its eye, else the rift it was torn through
        VoidTerrain.Eyeball in = VoidTerrain.eyeballHolding(pos, seed);
        if (in != null) {
            // A socket still holding its eye comes first. The rift is used only if the nearest one
            // belongs to this same eyeball.
            BlockPos socket = nearestEye(level, in, pos);
            if (socket != null) return Lead.at(Vec3.atCenterOf(socket),
                    "message.binding.eot_guide_eye", 2.5, true);
            Wound wound = nearestWound(level, pos);
            if (wound != null && wound.eyeball().key() == in.key())
                return Lead.at(wound.at(), "message.binding.eot_guide_rift", 2.5, true);
        }
        // nearest eyeball that still has eyes
        VoidTerrain.Eyeball goal = null;
        double bestD = Double.MAX_VALUE;
        // Eyeballs with no eyes left are skipped, so being inside a blind one falls through to the
        // nearest sighted one.
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(
                (int) Math.floor(pos.x), (int) Math.floor(pos.z), seed, 2)) {
            if (!ripped.hasEyes(e.key())) continue;
            double d = e.center().distToCenterSqr(pos);
            if (d < bestD) { bestD = d; goal = e; }
        }
        if (goal == null) return Lead.none("message.binding.lantern.eot_no_eye");
        // The goal is one block above the eyeball floor at the centre column, so arrival within
        // reach 6 is judged from standing height.
        Vec3 floor = new Vec3(goal.center().getX() + 0.5, goal.floorY() + 1.0, goal.center().getZ() + 0.5);
        return to(player, level, goal, floor,
                "message.binding.eot_guide_eye", 6.0, "message.binding.eot_guide");
    }

    /** The nearest loaded socket of {@code e} that still holds its eye, or null. */
    @Nullable
    private static BlockPos nearestEye(ServerLevel level, VoidTerrain.Eyeball e, Vec3 pos) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos socket : e.sockets()) {
            // Unloaded sockets are skipped rather than read.
            if (!level.isLoaded(socket)) continue;
            BlockState state = level.getBlockState(socket);
            // The block type is checked first because getValue throws on a state without the EYE
            // property.
            if (!(state.getBlock() instanceof EyeSocketBlock) || !state.getValue(EyeSocketBlock.EYE)) continue;
            if (socket.distToCenterSqr(pos) < bestD) { bestD = socket.distToCenterSqr(pos); best = socket; }
        }
        return best;
    }

    /** The nearest eyeball with no eyes left, or null. */
    @Nullable
    static VoidTerrain.Eyeball nearestBlind(ServerLevel level, Vec3 pos) {
        int seed = VoidTerrain.seed(level.getSeed());
        EyeballData ripped = EyeballData.get(level);
        VoidTerrain.Eyeball best = null;
        double bestD = Double.MAX_VALUE;
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(
                (int) Math.floor(pos.x), (int) Math.floor(pos.z), seed, 2)) {
            if (ripped.hasEyes(e.key())) continue;
            double d = e.center().distToCenterSqr(pos);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    record Wound(VoidTerrain.Eyeball eyeball, Vec3 at) {}

    /** The nearest open void rift at an eyeball around the player, with that eyeball, or null. */
    @Nullable
    static Wound nearestWound(ServerLevel level, Vec3 pos) {
        int seed = VoidTerrain.seed(level.getSeed());
        Wound best = null;
        double bestD = Double.MAX_VALUE;
        // Searches a smaller radius (1) than the eye lookups (2).
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(
                (int) Math.floor(pos.x), (int) Math.floor(pos.z), seed, 1)) {
            Vec3 spot = e.riftSpot();
            if (!level.isLoaded(BlockPos.containing(spot))) continue;
            for (FleshRiftEntity rift : level.getEntitiesOfClass(
                    FleshRiftEntity.class,
                    new AABB(spot, spot).inflate(WOUND))) {
                // Only void rifts that are not sealing count. Distance is measured from the rift
                // to the player, not to the eyeball.
                if (!rift.isVoid() || rift.isSealing(0)) continue;
                double d = rift.center().distanceToSqr(pos);
                if (d < bestD) { bestD = d; best = new Wound(e, rift.center()); }
            }
        }
        return best;
    }
}
