package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.endoftimes.EyeballData;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Its handlers are instance methods, so GateSetup registers an instance on the game bus, not the
 * class.
 */
public class GateEvents {

    /** Only creative players may break a threshold block. */
    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        // Cancelling stops the break for survival and adventure players. Creative players can
        // still clear these blocks.
        if (event.getState().getBlock() instanceof ThresholdBlock && !event.getPlayer().isCreative()) {
            event.setCanceled(true);
        }
    }

    /** Explosions leave threshold blocks alone. */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        // Only the threshold positions are dropped from the blast list. Every other block is still
        // destroyed.
        event.getAffectedBlocks().removeIf(pos ->
                event.getLevel().getBlockState(pos).getBlock() instanceof ThresholdBlock);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 100 ticks, at phase 53. tickCount is per player, so each player's check
        // falls on a different tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 100 != 53) return;
        ServerLevel level = player.serverLevel();
        if (level.dimension() != ModDimensions.END_OF_TIMES) return;
        // Eyeball positions come from this seed. Every caller derives it the same way, so the grid
        // lines up.
        int year = VoidTerrain.seed(level.getSeed());
        EyeballData gates = EyeballData.get(level);
        ThresholdRecord thresholds = ThresholdRecord.get(level);
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(player.getBlockX(), player.getBlockZ(), year, 1)) {
            // Squared distances avoid a square root. Only eyeballs whose eye is within 112 blocks
            // are handled.
            if (YogArena.eye(e).distanceToSqr(player.position()) > 112 * 112) continue;
            YogSothothEntity gate = YogGates.at(level, e.key());
            if (gate == null) {
                // No gate, no eyes and no recorded threshold: put up the keyhole.
                if (!gates.hasEyes(e.key()) && !thresholds.stands(e.key())) KeyholeEntity.show(level, e);
                // A recorded threshold with no live gate is let go, but only
                // once the chunks around its heart have their entities loaded.
                if (thresholds.stands(e.key())
                        && settled(level, ThresholdLayout.heartOf(e, year))) {
                    // Waiting for entities to load keeps a gate that is still loading from being
                    // taken as absent.
                    YogSothothEntity.letGo(level, e);
                }
            }
        }
    }

    /** True if entities are loaded in every chunk within two chunks of the given point. */
    private static boolean settled(ServerLevel level, Vec3 at) {
        // Shifting right by 4 gives the chunk coordinate, rounding down for negatives: block -1 is
        // in chunk -1.
        int cx = net.minecraft.core.BlockPos.containing(at).getX() >> 4;
        int cz = net.minecraft.core.BlockPos.containing(at).getZ() >> 4;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // A 5×5 square, 25 chunks. One unloaded chunk returns false, and letGo is tried
                // again on a later check.
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx + dx, cz + dz))) return false;
            }
        }
        return true;
    }

    /**
     * A player who logs in near a threshold's heart with nothing solid
     * beneath them is moved onto the summit stand of that eyeball.
     */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.serverLevel();
        if (level.dimension() != ModDimensions.END_OF_TIMES) return;
        if (player.isSpectator() || player.getAbilities().flying) return;
        int year = VoidTerrain.seed(level.getSeed());
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(player.getBlockX(), player.getBlockZ(), year, 1)) {
            Vec3 heart = ThresholdLayout.heartOf(e, year);
            // Within 24.5 blocks across and 12 up or down of the heart. The first eyeball in range
            // decides the outcome.
            if (Math.hypot(player.getX() - heart.x, player.getZ() - heart.z) > 24.5
                    || Math.abs(player.getY() - heart.y) > 12) continue;
            // Someone already standing over solid ground is left where they are.
            if (somethingUnder(level, player)) return;
            BlockPos stand = YogArena.summitStand(level, e);
            // The +0.5 centres the player on the stand block. The +0.05 keeps their feet just
            // above its surface.
            player.connection.teleport(stand.getX() + 0.5, stand.getY() + 0.05, stand.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
            // Stops a fall that was under way before logging out from hurting the player on
            // arrival.
            player.resetFallDistance();
            return;
        }
    }

    /** True if a block with collision is at the feet or up to four blocks below them. */
    private static boolean somethingUnder(ServerLevel level, ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        // Checks five blocks: the feet block and the four below it.
        for (int k = 0; k <= 4; k++) {
            BlockPos p = feet.below(k);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }
}
