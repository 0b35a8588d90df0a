package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.realm.worldgen.GreatPitFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Makes the Great Pits breathe: a sound and a column of rising motes, in a
 * slow rhythm, near players who are close to one.
 * <p>
 * Pits are known in two ways: gullets reported through {@link #built}, and in
 * the Eldritch Deep those {@link GreatPitFeature} places from the world seed.
 */
final class GreatPits {
    /** The length of one breath, in ticks. */
    private static final int BREATH = 200;

    /** How near, along the ground, a pit must be to breathe for a player. */
    private static final double NEAR = 60.0;

    private GreatPits() {}

    /** The gullets reported as built, per dimension. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> BUILT = new HashMap<>();

    /** The game tick of each pit's last breath, so one is heard rather than several. */
    private static final Map<BlockPos, Long> LAST_BREATH = new HashMap<>();

    /**
     * Stored immutable, since a caller's position may be mutable.
     */
    static void built(ServerLevel level, BlockPos gullet) {
        BUILT.computeIfAbsent(level.dimension(), key -> new HashSet<>()).add(gullet.immutable());
    }

    static void clear() {
        BUILT.clear();
        LAST_BREATH.clear();
    }

    /** Breathe for a player's nearest pit, if they are near enough to hear one. */
    static void tick(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos gullet = nearest(level, player.getBlockX(), player.getBlockZ());
        if (gullet == null) return;
        // Only a loaded gullet breathes.
        if (!level.isLoaded(gullet) || !level.getBlockState(gullet).is(RealmBlocks.GULLET.get())) {
            return;
        }
        long now = level.getGameTime();
        // Offset per pit, so they do not all breathe together.
        long rhythm = now + (gullet.asLong() & 0x3ff);
        // A breath only in the first 20 ticks of each period.
        if (rhythm % BREATH >= 20L) return;
        Long last = LAST_BREATH.get(gullet);
        // Several near players can reach the same pit in one window. Within half a breath (100
        // ticks), only the first call breathes.
        if (last != null && now - last < BREATH / 2) return;
        // Clearing the map past 64 pits bounds its size. At worst, a pit breathes twice in one
        // window.
        if (LAST_BREATH.size() > 64) LAST_BREATH.clear();
        LAST_BREATH.put(gullet, now);
        breathe(level, gullet);
    }

    /** The nearest pit within {@link #NEAR}, or {@code null}. */
    private static BlockPos nearest(ServerLevel level, int x, int z) {
        BlockPos best = null;
        // Starting at NEAR squared means only pits within 60 blocks can win.
        double bestDist = NEAR * NEAR;
        // In the Eldritch Deep the generated pits are found from the seed.
        if (level.dimension() == ModDimensions.ELDRITCH_DEEP) {
            BlockPos middle = GreatPitFeature.nearest(level.getSeed(), x, z, NEAR);
            if (middle != null) {
                // A generated pit's gullet is taken to sit one block above the minimum build
                // height.
                best = new BlockPos(middle.getX(), level.getMinBuildHeight() + 1, middle.getZ());
                // A built gullet replaces the generated pit only when it is strictly nearer.
                bestDist = best.distToCenterSqr(x, best.getY(), z);
            }
        }
        for (BlockPos gullet : BUILT.getOrDefault(level.dimension(), Set.of())) {
            // Flat: the height of the gullet is ignored.
            double d = gullet.distToCenterSqr(x, gullet.getY(), z);
            if (d < bestDist) {
                bestDist = d;
                best = gullet;
            }
        }
        return best;
    }

    private static void breathe(ServerLevel level, BlockPos gullet) {
        RandomSource random = level.random;
        double x = gullet.getX() + 0.5;
        double z = gullet.getZ() + 0.5;
        double mid = gullet.getY() + 30;

        level.playSound(null, x, mid, z, RealmSounds.PIT_BREATH.get(),
                SoundSource.AMBIENT, 3.5F, 0.6F + random.nextFloat() * 0.15F);
        if (random.nextFloat() < 0.45F) {
            level.playSound(null, x, gullet.getY() + 2, z, RealmSounds.PIT_GURGLE.get(),
                    SoundSource.AMBIENT, 4.0F, 0.6F + random.nextFloat() * 0.3F);
        }

        // A column of motes rising through the mouth, for players within 80 blocks.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, mid, z) > 80.0 * 80.0) continue;
            for (int i = 0; i < 16; i++) {
                double px = x + (random.nextDouble() - 0.5) * 18.0;
                double pz = z + (random.nextDouble() - 0.5) * 18.0;
                double py = gullet.getY() + 3.0 + random.nextDouble() * 55.0;
                // With count 0, the offsets (0, 1, 0) act as a direction and the last value as
                // speed. Force true sends the motes despite distance.
                level.sendParticles(player, RealmParticles.VISCERA_MOTE.get(), true,
                        px, py, pz, 0, 0.0, 1.0, 0.0, 0.06 + random.nextDouble() * 0.08);
            }
        }
    }
}
