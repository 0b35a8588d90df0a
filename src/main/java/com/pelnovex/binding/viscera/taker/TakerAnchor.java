package com.pelnovex.binding.viscera.taker;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the surface the taker comes out of near a player, and where its arm should be held
 * relative to that spot.
 */
final class TakerAnchor {

    private TakerAnchor() {}

    /** Rays cast in the first look. */
    private static final int RAYS = 260;
    /** Rays cast in the second, farther look, used when the first finds nothing. */
    private static final int FAR_RAYS = 400;
    /**
     * How far the first look reaches.
     */
    private static final double REACH = 24.0;
    /** How far the second look reaches. */
    private static final double FAR_REACH = 64.0;

    /** How far ahead of the player the fallback column is searched. */
    private static final double AHEAD = 6.0;

    /** A tearable face: the block, the face, the point on it, and a size from how flat the surface around it is. */
    record Spot(BlockPos block, Direction face, Vec3 wound, float size) {}

    /** Golden-angle step between successive rays. */
    private static final double GOLDEN = Math.PI * (3.0 - Math.sqrt(5.0));

    /** Candidate arm heights above the wound, tried in order when staging the loom. */
    private static final float[] LOOM_HEIGHTS = { 3.4F, 2.4F, 1.4F, 0.4F, -0.6F, -1.6F, -2.6F };
    /** Candidate arm heights above the wound, tried in order when staging the lift. */
    private static final float[] LIFT_HEIGHTS = { 4.4F, 3.4F, 2.4F, 1.4F, 0.4F, -0.6F, -1.6F };

    /** Flesh blocks, preferred as wounds. */
    private static final TagKey<Block> FLESH = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("binding", "viscera_flesh"));
    /** Organ blocks, preferred as wounds. */
    private static final TagKey<Block> ORGANS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("binding", "viscera_organs"));

    /**
     * The spot the taker comes out of: first a look around at moderate range, then a wider and
     * farther one, then a search straight down and up a column ahead of the player. {@code null}
     * when none of them finds a surface.
     */
    @Nullable
    static Spot find(ServerPlayer victim) {
        // Order matters: the moderate look is preferred, and the far look and column search only
        // run when the earlier ones find nothing.
        Spot spot = look(victim, RAYS, REACH, false);
        if (spot == null) {
            spot = look(victim, FAR_RAYS, FAR_REACH, true);
        }
        if (spot == null) {
            spot = column(victim);
        }
        return spot;
    }

    @Nullable
    private static Spot look(ServerPlayer victim, int rays, double reach, boolean nearest) {
        ServerLevel level = victim.serverLevel();
        Vec3 eye = victim.getEyePosition();
        Vec3 look = victim.getLookAngle();
        RandomSource random = victim.getRandom();
        Spot best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < rays; i++) {
            // Fibonacci sphere: rays spread evenly in every direction
            double y = 1.0 - 2.0 * (i + 0.5) / rays;
            double r = Math.sqrt(1.0 - y * y);
            // GOLDEN is about 2.4 radians, so each ray turns that far around the vertical axis
            // from the last.
            double a = i * GOLDEN;
            Vec3 dir = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
            // With Fluid.ANY a ray stops at a fluid surface; tearable() then rejects it, so water
            // blocks the view.
            BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(dir.scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, victim));
            if (hit.getType() != HitResult.Type.BLOCK) {
                continue;
            }
            BlockPos pos = hit.getBlockPos();
            Direction face = hit.getDirection();
            if (!tearable(level, pos, face)) {
                continue;
            }
            // The centre of the hit face: block centre plus half a block along the face normal.
            Vec3 wound = Vec3.atCenterOf(pos)
                    .add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
            double dist = wound.distanceTo(eye);
            // Faces closer than 2.5 blocks to the eyes are never chosen.
            if (dist < 2.5) {
                continue;
            }
            int flat = flatness(level, pos, face);
            double score;
            // The far look ranks by closeness, since anything within 64 blocks will do.
            if (nearest) {
                // closest first, favouring walls, the view direction and flat surfaces
                score = -dist + (face.getAxis().isHorizontal() ? 1.0 : 0.0)
                        + 1.0 * Math.max(0.0, dir.dot(look)) + flat * 0.1;
            } else {
                // around ten blocks away, penalising spots nearer than 6 or farther than 16
                score = -Math.abs(dist - 10.0) * 0.35 - (dist < 6.0 ? (6.0 - dist) * 0.8 : 0.0)
                        - (dist > 16.0 ? (dist - 16.0) * 0.6 : 0.0);
                // Height relative to the feet; walls from 4 below to 3 above the feet get an extra
                // 1.5.
                double dy = wound.y - victim.getY();
                if (face.getAxis().isHorizontal()) {
                    score += 3.0 + (dy >= -4.0 && dy <= 3.0 ? 1.5 : 0.0);
                } else if (face == Direction.UP) {
                    score += 2.0;
                } else {
                    score += 0.8;
                }
                score += 1.5 * Math.max(0.0, dir.dot(look));
                score += flat * 0.25;
                BlockState state = level.getBlockState(pos);
                if (state.is(FLESH) || state.is(ORGANS)) {
                    score += 1.0;
                }
            }
            // Random jitter lets the pick vary among spots that score about the same.
            score += random.nextDouble() * (nearest ? 0.5 : 1.0);
            if (score > bestScore) {
                bestScore = score;
                // Size follows flatness: 7-8 flat neighbours give 1.0, 4-6 give 0.8, fewer give
                // 0.6.
                best = new Spot(pos.immutable(), face, wound, flat >= 7 ? 1.0F : flat >= 4 ? 0.8F : 0.6F);
            }
        }
        return best;
    }

    /** Searches down, then up, the column {@link #AHEAD} blocks in front of the player. */
    @Nullable
    private static Spot column(ServerPlayer victim) {
        ServerLevel level = victim.serverLevel();
        // Only the horizontal part of the look is kept. Looking straight up or down has none, so
        // +Z is used.
        Vec3 ahead = victim.getLookAngle().multiply(1.0, 0.0, 1.0);
        ahead = ahead.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, AHEAD) : ahead.normalize().scale(AHEAD);
        BlockPos.MutableBlockPos pos = BlockPos.containing(victim.getX() + ahead.x, victim.getY(),
                victim.getZ() + ahead.z).mutable();
        int x = pos.getX();
        int z = pos.getZ();
        int from = pos.getY();
        // Searches downwards from one block below the feet, for a floor facing up.
        for (int y = from - 1; y >= level.getMinBuildHeight(); y--) {
            if (tearable(level, pos.set(x, y, z), Direction.UP)) {
                return new Spot(pos.immutable(), Direction.UP, Vec3.atCenterOf(pos).add(0.0, 0.5, 0.0), 0.8F);
            }
        }
        // Searches upwards from two blocks above the feet, skipping the player's own two blocks,
        // for a ceiling facing down.
        for (int y = from + 2; y < level.getMaxBuildHeight(); y++) {
            if (tearable(level, pos.set(x, y, z), Direction.DOWN)) {
                return new Spot(pos.immutable(), Direction.DOWN, Vec3.atCenterOf(pos).add(0.0, -0.5, 0.0), 0.8F);
            }
        }
        return null;
    }

    /** A breakable, fluid-free block without a block entity, sturdy on {@code face} and open in front of it. */
    private static boolean tearable(ServerLevel level, BlockPos pos, Direction face) {
        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block.
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        if (!state.isFaceSturdy(level, pos, face)) {
            return false;
        }
        // Matches on the registry path alone, so any namespace's "great_heart…" block is excluded.
        if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().startsWith("great_heart")) {
            return false;
        }
        BlockPos front = pos.relative(face);
        return level.getBlockState(front).getCollisionShape(level, front).isEmpty();
    }

    /** How many of the eight neighbours in the plane of {@code face} are also sturdy and open in front. */
    private static int flatness(ServerLevel level, BlockPos pos, Direction face) {
        // a and b are the two axes lying in the face's plane: EAST/SOUTH for up/down faces,
        // UP/SOUTH for x faces, UP/EAST for z faces.
        Direction a = face.getAxis() == Direction.Axis.Y ? Direction.EAST : Direction.UP;
        Direction b = face.getAxis() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
        // Counts 0 to 8; neighbours aren't checked with tearable(), only for sturdiness and open
        // space.
        int n = 0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i == 0 && j == 0) {
                    continue;
                }
                BlockPos p = pos.relative(a, i).relative(b, j);
                BlockPos front = p.relative(face);
                if (level.getBlockState(p).isFaceSturdy(level, p, face)
                        && level.getBlockState(front).getCollisionShape(level, front).isEmpty()) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Where the arm should be held, relative to the wound: the first candidate height that is open,
     * reachable from the mouth and in view of {@code eyes}; failing that the first one reachable;
     * failing that the highest ideal pose regardless.
     */
    static Vec3 stage(ServerLevel level, Spot spot, Vec3 out, Vec3 target, Vec3 eyes, boolean lift, Entity viewer) {
        float[] o = { (float) out.x, (float) out.y, (float) out.z };
        Vec3 t = target.subtract(spot.wound());
        Vec3 e = eyes.subtract(spot.wound());
        float[] rel = { (float) t.x, (float) t.y, (float) t.z };
        float[] eye = { (float) e.x, (float) e.y, (float) e.z };
        // The mouth sits 0.6 out from the wound, 0.1 beyond the block's face.
        Vec3 mouth = spot.wound()
                .add(spot.face().getStepX() * 0.6, spot.face().getStepY() * 0.6, spot.face().getStepZ() * 0.6);
        Vec3 reachable = null;
        // Heights are tried from highest to lowest, so the first acceptable pose is the tallest.
        for (float h : lift ? LIFT_HEIGHTS : LOOM_HEIGHTS) {
            float[] p = lift ? ArmMotion.idealLift(o, rel, eye, h) : ArmMotion.idealLoom(o, rel, eye, h);
            Vec3 at = spot.wound().add(p[0], p[1], p[2]);
            // A pose has to be open and reachable from the mouth before line of sight is even
            // checked.
            if (!open(level, at) || !clearLine(level, mouth, at, viewer)) {
                continue;
            }
            if (clearLine(level, eyes, at, viewer)) {
                return at.subtract(spot.wound());
            }
            // Keeps the highest reachable pose in case none is in view.
            if (reachable == null) {
                reachable = at.subtract(spot.wound());
            }
        }
        if (reachable != null) {
            return reachable;
        }
        // Last resort: the pose at the top height, with no checks.
        float[] p = lift ? ArmMotion.idealLift(o, rel, eye, LIFT_HEIGHTS[0])
                : ArmMotion.idealLoom(o, rel, eye, LOOM_HEIGHTS[0]);
        return new Vec3(p[0], p[1], p[2]);
    }

    /** True when {@code at} and the points 0.8 blocks away along each axis are free of collision. */
    private static boolean open(ServerLevel level, Vec3 at) {
        // The centre and six probes 0.8 blocks out along each axis.
        double[][] offsets = { { 0.0, 0.0, 0.0 }, { 0.8, 0.0, 0.0 }, { -0.8, 0.0, 0.0 }, { 0.0, 0.8, 0.0 },
                { 0.0, -0.8, 0.0 }, { 0.0, 0.0, 0.8 }, { 0.0, 0.0, -0.8 } };
        for (double[] d : offsets) {
            BlockPos pos = BlockPos.containing(at.x + d[0], at.y + d[1], at.z + d[2]);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean clearLine(ServerLevel level, Vec3 from, Vec3 to, Entity viewer) {
        // Fluid.NONE, unlike look(), so fluids don't block the line.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer))
                .getType() == HitResult.Type.MISS;
    }
}
