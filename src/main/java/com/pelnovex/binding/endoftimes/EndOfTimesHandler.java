package com.pelnovex.binding.endoftimes;

import com.pelnovex.binding.deep.EldritchDeepHandler;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.network.GlitchPayload;
import com.pelnovex.binding.oldone.OldOnes;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Moves players into and out of the End of Times. It also runs the realm's per-tick effects and
 * keeps the client supplied with the terrain seed.
 */
public class EndOfTimesHandler {

    /**
     * The Overworld column recorded on entry and read back by leave. Only X and Z are kept; the
     * height is found again by safeSurface.
     */
    public static final String RETURN_X = "binding_eot_rx";
    public static final String RETURN_Z = "binding_eot_rz";
    /** Legacy key, cleared on entering, while inside and on leaving. */
    private static final String OLD_LEAVING = "binding_eot_leaving";

    /** How long the player has been staring at a watching eye. */
    private static final String STARE = "binding_eot_stare";

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Server side only. Spectators are never pulled in and get no realm effects.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;
        ServerLevel level = player.serverLevel();
        if (level.dimension() == Level.OVERWORLD) {
            // Falling more than 12 blocks below the build floor drops the player into the realm.
            if (player.getY() < level.getMinBuildHeight() - 12) {
                EndOfTimesHandler.enter(player);
            }
        } else if (level.dimension() == ModDimensions.END_OF_TIMES) {
            tickInside(player, level);
        }
    }

    /** Sends the terrain seed to a player who logs in inside the realm. */
    @SubscribeEvent
    public void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendShape(player);
    }

    @SubscribeEvent
    public void onChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendShape(player);
    }

    @SubscribeEvent
    public void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendShape(player);
    }

    /**
     * Sent only while the player is in the realm. Login, dimension change and respawn all come
     * through here, so a client arriving inside by any route gets the seed.
     */
    private static void sendShape(ServerPlayer player) {
        if (player.serverLevel().dimension() == ModDimensions.END_OF_TIMES) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.pelnovex.binding.endoftimes.EotSeedPayload(
                            VoidTerrain.seed(player.serverLevel().getSeed())));
        }
    }

    /** Nothing opens a portal inside the realm. */
    @SubscribeEvent
    public void onPortalSpawn(net.neoforged.neoforge.event.level.BlockEvent.PortalSpawnEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.dimension() == ModDimensions.END_OF_TIMES) event.setCanceled(true);
    }

    /**
     * Does nothing when the realm's level is not available. The return column overwrites any
     * earlier one.
     */
    static void enter(ServerPlayer player) {
        ServerLevel eot = player.server.getLevel(ModDimensions.END_OF_TIMES);
        if (eot == null) return;

        CompoundTag data = player.getPersistentData();
        data.putInt(RETURN_X, player.getBlockX());
        data.putInt(RETURN_Z, player.getBlockZ());
        data.remove(OLD_LEAVING);

        BlockPos landing = landingSpot(eot, player.getBlockX(), player.getBlockZ());
        // Falling below the floor builds a large fall distance. It is cleared before and again
        // after the move so the landing deals no fall damage.
        player.resetFallDistance();
        // The 0.5 offsets centre the player in the block. The 0.05 lifts the feet just above the
        // floor.
        player.teleportTo(eot, landing.getX() + 0.5, landing.getY() + 0.05, landing.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();

        PacketDistributor.sendToPlayer(player, new GlitchPayload(50, 0));
        // 100 ticks of nausea, not ambient, with no particles and no icon.
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false, false));
        player.displayClientMessage(Component.translatable("message.binding.eot_enter")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
    }

    /** Lands near the summit of the nearest spire, searching outward in rings up to 6 blocks
     *  and up to 4 blocks up for a standable spot; falls back to the summit itself. */
    private static BlockPos landingSpot(ServerLevel level, int x, int z) {
        // Searches rings by Chebyshev distance around the summit of the spire nearest the entry
        // column.
        VoidTerrain.Spire spire = VoidTerrain.nearestSpire(x, z, VoidTerrain.seed(level.getSeed()));
        BlockPos middle = spire.summit();
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the border of each square ring: one cell at r = 0, 8r cells after
                    // that. Ring order outranks height, so r = 1 at dy = 4 wins over r = 2 at dy =
                    // 0.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 0; dy <= 4; dy++) {
                        BlockPos feet = middle.offset(dx, dy, dz);
                        if (standable(level, feet)) return feet;
                    }
                }
            }
        }
        // Returned without checking that it can be stood on.
        return middle;
    }

    private static boolean standable(ServerLevel level, BlockPos feet) {
        // Room for feet and head, not inside a current, on a sturdy floor.
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && !(level.getBlockState(feet).getBlock() instanceof VoidCurrentBlock)
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP);
    }

    private static void tickInside(ServerPlayer player, ServerLevel level) {
        CompoundTag data = player.getPersistentData();
        // The legacy key is removed on every tick spent inside.
        data.remove(OLD_LEAVING);

        // A flesh rift taking the player through ends the tick's business.
        if (FleshRiftEntity.takeThrough(player)) return;

        // Off the bottom of the void leads into the deep, unless the Old Ones catch the fall.
        if (player.getY() < level.getMinBuildHeight() - 12) {
            // A caught fall ends the tick with the stare meter kept. Otherwise the meter is
            // cleared before moving to the deep.
            if (OldOnes.catchFall(player)) return;
            data.remove(STARE);
            EldritchDeepHandler.enter(player, false);
            return;
        }

        // Blind unless a lit Lantern of Hope is carried or the Old Ones light the dark.
        if (player.tickCount % 10 == 0) {
            ItemStack lantern = LanternOfHopeItem.findLitLantern(player);
            boolean gate = OldOnes.lightsTheDark(player);
            if (lantern == null && !gate) {
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, true, false, false));
            } else {
                MobEffectInstance blind = player.getEffect(MobEffects.BLINDNESS);
                if (blind != null && blind.isAmbient()) player.removeEffect(MobEffects.BLINDNESS);
            }
        }

        // The stare meter below only advances on every fifth tick.
        if (player.tickCount % 5 != 0) return;

        // Staring at a watching eye builds the meter; when it fills, nausea and whispers
        // follow. Looking away drains it.
        HitResult hit = player.pick(24.0, 1.0F, false);
        int stare = data.getInt(STARE);
        if (hit.getType() == HitResult.Type.BLOCK
                && level.getBlockState(((BlockHitResult) hit).getBlockPos()).is(ModBlocks.WATCHING_EYE.get())) {
            // Gains 5 per check, so the meter fills at 70 after 14 checks, 70 ticks of unbroken
            // staring. It then restarts from 0.
            stare += 5;
            if (stare >= 70) {
                stare = 0;
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 140, 0, false, false, false));
                // Pitch falls between 0.8 and 1.2.
                level.playSound(null, player.blockPosition(), ModSounds.END_OF_TIMES_WHISPERS.get(),
                        SoundSource.AMBIENT, 1.2F, 0.8F + player.getRandom().nextFloat() * 0.4F);
                // Shown on the action bar, not in chat.
                player.displayClientMessage(Component.translatable("message.binding.eot_stare")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
        } else {
            // Drains at the same rate it fills and never goes below 0.
            stare = Math.max(0, stare - 5);
        }
        data.putInt(STARE, stare);
    }

    /** Where the realm guides the player, with the message key and the distance to the goal. */
    private record Pull(Vec3 to, String message, int distance) {}

    /** Where this realm guides the player: to an open socket or a void rift inside an
     *  eyeball, otherwise towards the nearest eyeball that still has eyes. Null while riding
     *  a current, or when no such eyeball is within reach. */
    @Nullable
    private static Pull pull(ServerPlayer player, ServerLevel level) {
        int seed = VoidTerrain.seed(level.getSeed());
        Vec3 pos = player.position();
        // Riding a current is not a pull at all.
        if (level.getBlockState(player.blockPosition()).getBlock() instanceof VoidCurrentBlock) return null;
        EyeballData ripped = EyeballData.get(level);

        // Inside an eyeball: head for the nearest socket that still holds an eye.
        VoidTerrain.Eyeball inside = VoidTerrain.eyeballHolding(pos, seed);
        if (inside != null) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (BlockPos socket : inside.sockets()) {
                var state = level.getBlockState(socket);
                if (!(state.getBlock() instanceof EyeSocketBlock)
                        || !state.getValue(EyeSocketBlock.EYE)) continue;
                if (socket.distToCenterSqr(pos) < bestD) {
                    bestD = socket.distToCenterSqr(pos);
                    best = socket;
                }
            }
            if (best != null) return new Pull(Vec3.atCenterOf(best),
                    "message.binding.eot_guide_eye", (int) Math.sqrt(bestD));
            // With no eye left, head for a void rift near the eyeball's rift spot.
            FleshRiftEntity rift = voidRiftNear(level, inside.riftSpot());
            if (rift != null) return new Pull(rift.center(),
                    "message.binding.eot_guide_rift", (int) rift.center().distanceTo(pos));
        }

        // Otherwise head for the nearest eyeball that still has eyes.
        VoidTerrain.Eyeball goal = nearestSeeing(level, ripped, pos, seed);
        if (goal == null) return null;
        int distance = (int) Math.sqrt(goal.center().distToCenterSqr(pos));
        if (inside != null) {
            // Leave the current eyeball by its outgoing current.
            var out = VoidTerrain.eyeCurrents(inside, seed).get(2);
            return new Pull(out.p0(), "message.binding.eot_guide_out", distance);
        }
        VoidTerrain.Spire here = VoidTerrain.spireHolding(pos, seed);
        if (here == null) { // not on a spire: walk to the nearest one
            VoidTerrain.Spire near = VoidTerrain.nearestSpire(pos.x, pos.z, seed);
            return new Pull(Vec3.atBottomCenterOf(near.summit()), "message.binding.eot_guide", distance);
        }
        // The player stands on the spire matching the goal's ai and aj, so the next step is into
        // the goal itself.
        if (here.i() == goal.ai() && here.j() == goal.aj()) {
            var in = VoidTerrain.eyeCurrents(goal, seed).get(0); // the current into the pupil
            return new Pull(in.p0(), "message.binding.eot_guide_pupil", distance);
        }
        VoidTerrain.Spire next = VoidTerrain.nextHop(here.i(), here.j(), goal.ai(), goal.aj(), seed);
        // With no further hop, the pull points straight at the eyeball centre.
        if (next == null) return new Pull(Vec3.atCenterOf(goal.center()), "message.binding.eot_guide", distance);
        VoidTerrain.Current current = VoidTerrain.currentTo(here.i(), here.j(), next.i(), next.j(), seed);
        if (current == null) return new Pull(Vec3.atBottomCenterOf(next.summit()), "message.binding.eot_guide", distance);
        // Within 4 blocks of the current's mouth the message changes to stepping in.
        boolean atMouth = current.p0().distanceToSqr(pos) < 16;
        return new Pull(current.p0(),
                atMouth ? "message.binding.eot_guide_step" : "message.binding.eot_guide", distance);
    }

    /** The pull as plain text, for debugging. */
    static String describePull(ServerPlayer player) {
        Pull pull = pull(player, player.serverLevel());
        if (pull == null) return "nowhere (riding a current, or no eyeball with an Eye left within reach)";
        return String.format("towards %.1f %.1f %.1f: %s (%d)",
                pull.to().x, pull.to().y, pull.to().z, pull.message(), pull.distance());
    }

    /** The nearest eyeball that still has eyes. Null when none is within reach. */
    @Nullable
    private static VoidTerrain.Eyeball nearestSeeing(ServerLevel level, EyeballData ripped, Vec3 pos, int seed) {
        VoidTerrain.Eyeball best = null;
        double bestD = Double.MAX_VALUE;
        // Floors rather than truncates, so negative coordinates land in the correct block.
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear((int) Math.floor(pos.x), (int) Math.floor(pos.z), seed, 2)) {
            if (!ripped.hasEyes(e.key())) continue;
            double d = e.center().distToCenterSqr(pos);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** A void flesh rift within 10 blocks of {@code spot} that is not sealing, if any. */
    @Nullable
    private static FleshRiftEntity voidRiftNear(ServerLevel level, Vec3 spot) {
        for (FleshRiftEntity rift : level.getEntitiesOfClass(FleshRiftEntity.class,
                new net.minecraft.world.phys.AABB(spot, spot).inflate(10))) {
            if (rift.isVoid() && !rift.isSealing(0)) return rift;
        }
        return null;
    }

    /** Returns the player to the Overworld surface at the stored return coordinates, or at
     *  the world spawn if none were stored. */
    public static void leave(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(OLD_LEAVING);
        data.remove(STARE);
        FleshRiftEntity.forget(player);

        ServerLevel overworld = player.server.overworld();
        // Each coordinate falls back to the world spawn on its own if its key is missing.
        int rx = data.contains(RETURN_X) ? data.getInt(RETURN_X) : overworld.getSharedSpawnPos().getX();
        int rz = data.contains(RETURN_Z) ? data.getInt(RETURN_Z) : overworld.getSharedSpawnPos().getZ();
        BlockPos dest = safeSurface(overworld, rx, rz);

        // Only the realm's own (ambient) blindness is removed; other blindness stays.
        MobEffectInstance blind = player.getEffect(MobEffects.BLINDNESS);
        if (blind != null && blind.isAmbient()) player.removeEffect(MobEffects.BLINDNESS);
        // Darkness is removed whatever its source.
        player.removeEffect(MobEffects.DARKNESS);

        player.resetFallDistance();
        // The 0.1 lift keeps the feet clear of the surface block.
        player.teleportTo(overworld, dest.getX() + 0.5, dest.getY() + 0.1, dest.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();

        PacketDistributor.sendToPlayer(player, new GlitchPayload(40, 2));
        player.displayClientMessage(Component.translatable("message.binding.eot_return")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
    }

    /** Nearest surface column within 16 blocks of (x,z) whose top is more than 8 blocks above
     *  the build floor, on a sturdy floor without fluid; otherwise the surface at the world spawn. */
    public static BlockPos safeSurface(ServerLevel level, int x, int z) {
        // Checks up to 33 by 33 columns, nearest ring first.
        for (int r = 0; r <= 16; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // The heightmap gives the first free block above the top, so below is the top
                    // block itself.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                    BlockPos below = new BlockPos(x + dx, y - 1, z + dz);
                    // Skips columns whose top sits within 8 blocks of the build floor.
                    if (y <= level.getMinBuildHeight() + 8) continue;
                    if (!level.getFluidState(below).isEmpty()) continue;
                    if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;
                    return new BlockPos(x + dx, y, z + dz);
                }
            }
        }
        // The spawn fallback is not checked for fluid or a sturdy floor.
        BlockPos spawn = level.getSharedSpawnPos();
        return new BlockPos(spawn.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ()),
                spawn.getZ());
    }
}
