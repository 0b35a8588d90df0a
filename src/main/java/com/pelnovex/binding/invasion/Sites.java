package com.pelnovex.binding.invasion;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Finds a site around a point: loaded, near the point's height, level and open overhead, and surrounded by ground
 * at about the same height.
 */
public final class Sites {

    /// distances tried first
    private static final double NEAR_MIN = 20;
    private static final double NEAR_MAX = 32;
    /// wider distances tried if the first pass finds nothing
    private static final double WIDE_MIN = 12;
    private static final double WIDE_MAX = 44;

    private Sites() {}

    /// A site close in first; if that yields nothing, a wider band with a looser requirement is tried.
    @Nullable
    public static BlockPos find(ServerLevel level, BlockPos from, RandomSource random) {
        // The near band is 20 to 32 blocks with 75% level ground over 28 tries. The wide band is
        // 12 to 44 blocks with 55% over 36 tries.
        BlockPos near = pass(level, from, random, NEAR_MIN, NEAR_MAX, 0.75f, 28);
        return near != null ? near : pass(level, from, random, WIDE_MIN, WIDE_MAX, 0.55f, 36);
    }

    @Nullable
    private static BlockPos pass(ServerLevel level, BlockPos from, RandomSource random, double min, double max, float natural, int tries) {
        BlockPos best = null;
        float bestScore = -1;

        for (int i = 0; i < tries; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = Mth.lerp(random.nextDouble(), min, max);
            int x = from.getX() + (int) Math.round(Math.cos(angle) * dist);
            int z = from.getZ() + (int) Math.round(Math.sin(angle) * dist);
            // Unloaded columns are skipped rather than read.
            if (!level.isLoaded(new BlockPos(x, from.getY(), z))) continue;

            // The heightmap gives the first free y, so subtracting 1 gives the top solid block.
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            if (Math.abs(surface - from.getY()) > 14) continue;          // too far above or below the starting point
            int gy = ScarPattern.groundY(level, x, z, surface + 1);
            // groundY returns Integer.MIN_VALUE when it finds no ground.
            if (gy == Integer.MIN_VALUE || !clear(level, x, gy, z)) continue;

            // enough of the surroundings must lie at about the same height
            float share = naturalShare(level, x, gy, z);
            if (share < natural) continue;
            // Each block of height difference costs 0.01. For example, a share of 0.9 at 5 blocks
            // off scores 0.85.
            float score = share - Math.abs(gy - from.getY()) * 0.01f;
            if (score > bestScore) {
                bestScore = score;
                // The site is the block just above the ground.
                best = new BlockPos(x, gy + 1, z);
            }
            // Stops early only from the eighth try on, once a score above 0.95 is found.
            if (bestScore > 0.95f && i > 6) return best;
        }
        return best;
    }

    /// level within two blocks and open for six blocks above, over a small disc
    private static boolean clear(ServerLevel level, int x, int gy, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The disc is the 37 columns with dx² + dz² ≤ 10.
                if (dx * dx + dz * dz > 10) continue;
                int g = ScarPattern.groundY(level, x + dx, z + dz, gy + 1);
                if (g == Integer.MIN_VALUE || Math.abs(g - gy) > 2) return false;
                for (int up = 1; up <= 6; up++) {
                    // Headroom is measured from each column's own ground, not from gy.
                    pos.set(x + dx, g + up, z + dz);
                    if (!Scar.open(level.getBlockState(pos))) return false;
                }
            }
        }
        return true;
    }

    /// Share of points on three sample rings whose ground lies within four blocks of the site's height.
    private static float naturalShare(ServerLevel level, int x, int gy, int z) {
        int good = 0;
        int all = 0;
        for (int ring = 4; ring <= 12; ring += 4) {
            for (int k = 0; k < 12; k++) {
                // Points lie 30° apart, and each ring is turned by ring × 0.37 radians so the
                // rings do not line up.
                double a = k * Math.PI / 6 + ring * 0.37;
                int cx = x + (int) Math.round(Math.cos(a) * ring);
                int cz = z + (int) Math.round(Math.sin(a) * ring);
                all++;
                int g = ScarPattern.groundY(level, cx, cz, gy + 1);
                if (g != Integer.MIN_VALUE && Math.abs(g - gy) <= 4) good++;
            }
        }
        // all is always 36 here: three rings of twelve points each.
        return all == 0 ? 0 : good / (float) all;
    }
}
