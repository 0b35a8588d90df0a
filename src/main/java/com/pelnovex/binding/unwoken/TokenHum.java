package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.oldone.OldOneTokens;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A player carrying the tokens hears a hum when facing the nearest known well.
 *
 * It sings when it faces the well, and stays quiet the rest of the time.
 */
public final class TokenHum {

    /** Reckoned every this many ticks. */
    private static final int EVERY = 40;

    /** The token knows where the well stands, within this many blocks. */
    private static final int REACH = 2000;

    /** Off the well's bearing by at most this many degrees, count it facing. */
    private static final double WITHIN = 25.0;

    private TokenHum() {}

    /** Where one player last thought the nearest well was, from how far off. */
    private record Known(double x, double z, long at, @Nullable BlockPos well) {}

    /**
     * Entries are keyed by player and are never removed one at a time. A player who leaves keeps
     * an entry until clear() runs.
     */
    private static final Map<UUID, Known> KNOWN = new HashMap<>();

    public static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Only overworld players are reckoned, and only on ticks where game time is a multiple of
        // 40.
        if (level.getGameTime() % EVERY != 0) return;

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) continue;
            if (!OldOneTokens.carryAll(List.of(player))) continue;

            BlockPos well = nearest(level, player);
            if (well == null) continue;
            if (offFacing(player, well) <= WITHIN) hum(level, player, well);
        }
    }

    /**
     * How far the player looks off the well, in degrees. Minecraft's yaw is
     * measured from +Z (south), so the bearing is built to match it.
     */
    public static double offFacing(ServerPlayer player, BlockPos well) {
        // atan2(-dx, dz) gives 0° when the well lies due south and -90° when it lies due east.
        // That matches Minecraft yaw, so the two can be subtracted directly.
        double bearing = Math.toDegrees(
                Math.atan2(-(well.getX() + 0.5 - player.getX()), well.getZ() + 0.5 - player.getZ()));
        // wrapDegrees folds the difference into ±180, so the result is 0–180. For example, a
        // bearing of 170 against a yaw of -170 gives 340, which wraps to -20 and returns 20.
        return Math.abs(Mth.wrapDegrees(bearing - player.getYRot()));
    }

    /**
     * Nearest known well. The search is re-run when the player has moved more than
     * 64 blocks or the cache is older than 600 ticks; an unsure search is retried sooner.
     */
    @Nullable
    public static BlockPos nearest(ServerLevel level, ServerPlayer player) {
        Known known = KNOWN.get(player.getUUID());
        long now = level.getGameTime();
        // The cache is used only while it is at most 600 ticks old and the player is within 64
        // blocks of where it was taken (compared squared, against 4096).
        if (known == null || now - known.at() > 600
                || Mth.square(known.x() - player.getX()) + Mth.square(known.z() - player.getZ()) > 64.0 * 64.0) {
            Wells.Nearest found =
                    Wells.nearestSoFar(level, player.getBlockX(), player.getBlockZ(), REACH, 3);
            // Wait long when the search has looked far enough; look again soon when it
            // has barely begun.
            known = new Known(player.getX(), player.getZ(),
                    found.unsure() ? now - 520L : now, found.well());
            KNOWN.put(player.getUUID(), known);
        }
        return known.well();
    }

    /** One note for the player, and a thread of motes toward the well. */
    public static void hum(ServerLevel level, ServerPlayer player, BlockPos well) {
        player.playNotifySound(UnwokenSounds.HUM.get(), SoundSource.PLAYERS, 0.55F, 1.0F);

        // The direction is flattened before normalizing, so the motes drift level toward the well
        // and only the fixed 0.05 lifts them.
        Vec3 dir = Vec3.atCenterOf(well).subtract(player.position()).multiply(1, 0, 1).normalize();
        for (int i = 0; i < 5; i++) {
            // Each mote gets a speed between 0.05 and 0.11.
            double s = 0.05 + level.random.nextDouble() * 0.06;
            // sendParticles(sender, type, force, x, y, z, count, dx, dy, dz, speed):
            // count 0 turns speed into a velocity along (dx, dy, dz), sent player-only.
            level.sendParticles(player, ParticleTypes.END_ROD, false,
                    player.getX() + dir.x * 0.6 + (level.random.nextDouble() - 0.5) * 0.4,
                    player.getY() + 1.0 + level.random.nextDouble() * 0.6,
                    player.getZ() + dir.z * 0.6 + (level.random.nextDouble() - 0.5) * 0.4,
                    0, dir.x, 0.05, dir.z, s);
        }
    }

    /** Forget every cached well. */
    public static void clear() {
        KNOWN.clear();
    }
}
