package com.pelnovex.binding.viscera.heart;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The cocoon placement grid: a {@link #SPACING}-block grid with one jittered site, fixed by the
 * world seed, in every cell.
 */
public final class HeartCocoons {
    /** Blocks between cells. */
    public static final int SPACING = 384;
    /** Sites keep this far from their cell's edges. */
    public static final int MARGIN = 96;
    /** Radius around a site that {@link #siteNear} counts as belonging to it, before the caller's margin. */
    public static final int CLEAR_RADIUS = 16;
    /** Where on the column the heart is expected. */
    public static final int MIN_Y = 100;
    public static final int MAX_Y = 116;

    /**
     * Names the random stream the seed is drawn from. Changing it moves every site in existing
     * worlds.
     */
    private static final ResourceLocation SEED_ID = ResourceLocation.fromNamespaceAndPath("binding", "viscera");

    private HeartCocoons() {
    }

    /** The world's heart-scatter seed, drawn from the generator's random state. */
    public static long seed(RandomState state) {
        // A fixed position, so each world gets exactly one seed.
        return state.getOrCreateRandomFactory(SEED_ID).at(0, 0, 0).nextLong();
    }

    public static long seed(ServerLevel level) {
        return seed(level.getChunkSource().randomState());
    }

    /** Cell index of a block coordinate (floor, so it is right in negatives too). */
    public static int cell(int coordinate) {
        // With SPACING 384, -1 lands in cell -1 and 384 in cell 1. Plain division would put -1 in
        // cell 0.
        return Math.floorDiv(coordinate, SPACING);
    }

    /** The site of one cell: stable forever, whatever has generated around it. */
    public static BlockPos siteInCell(long seed, int cellX, int cellZ) {
        // Changing any constant here or in mix moves every site.
        long h = mix(seed ^ 0xC0C00A5EL ^ (long) cellX * 0x9E3779B97F4A7C15L ^ (long) cellZ * 0xC2B2AE3D27D4EB4FL);
        // span is 192, so x and z fall 96 to 287 blocks into their cell.
        int span = SPACING - 2 * MARGIN;
        int x = cellX * SPACING + MARGIN + (int) Math.floorMod(h, (long) span);
        int z = cellZ * SPACING + MARGIN + (int) Math.floorMod(h >>> 20, (long) span);
        // x, z and y each read different bits of h. floorMod keeps them non-negative even when h
        // is negative. y spans 100 to 116 inclusive.
        int y = MIN_Y + (int) Math.floorMod(h >>> 40, (long) (MAX_Y - MIN_Y + 1));
        return new BlockPos(x, y, z);
    }

    /** The nearest site to a position, from its own cell and the eight around it. */
    public static BlockPos nearest(long seed, int x, int z) {
        int cx = cell(x);
        int cz = cell(z);
        BlockPos best = null;
        long bestD = Long.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos site = siteInCell(seed, cx + dx, cz + dz);
                long ex = site.getX() - x;
                long ez = site.getZ() - z;
                // Squared distances are kept in long so they cannot overflow int.
                long d = ex * ex + ez * ez;
                if (d < bestD) {
                    bestD = d;
                    best = site;
                }
            }
        }
        // Never null, since all nine candidates beat Long.MAX_VALUE. On a tie, the first one found
        // is kept.
        return best;
    }

    /** The nearest site within {@link #CLEAR_RADIUS} plus {@code margin} blocks horizontally, or null. */
    @Nullable
    public static BlockPos siteNear(long seed, int x, int z, int margin) {
        BlockPos site = nearest(seed, x, z);
        long ex = site.getX() - x;
        long ez = site.getZ() - z;
        long r = CLEAR_RADIUS + margin;
        // Example: margin 0 accepts a site within 16 blocks, margin 32 within 48. Only the nearest
        // site is tested.
        return ex * ex + ez * ez <= r * r ? site : null;
    }

    /** SplittableRandom's mixer: one multiply chain, no stream construction per value. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
