package com.pelnovex.binding.unwoken.well;

import com.pelnovex.binding.camp.CampSites;
import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Where the wells stand. Nothing is stored here: chunk coordinates and the world seed are enough to work out every
 * site, anywhere, at any time.
 */
public final class WellSites {
    /** Region edge in chunks. At most one well stands in each {@code 40x40} chunk square. */
    public static final int CELL = 40;
    /** Chance that a given {@code 40x40} square holds a well. */
    private static final float CHANCE = 0.60F;
    /**
     * Margin in chunks kept free on every side of a square. Sites fall only on chunk offsets 2 to
     * 37 within a square, so wells in neighbouring squares are at least 5 chunks apart along that
     * axis.
     */
    private static final int EDGE = 2;
    /** How many chunks (chessboard distance) a well keeps clear of any cult camp. */
    public static final int CAMP_CLEAR = 3;
    private static final long SALT = 0x3AAB199601B5L;

    private WellSites() {}

    /** The well site in a square, if the square has one — without checking for nearby camps. */
    @Nullable
    public static ChunkPos siteChunk(long seed, int cellX, int cellZ) {
        long h = mix(cellX, 0x2C1B3, cellZ, seed ^ SALT);
        // Bits 44 to 59 are read as a fraction in [0, 1), and the square holds a well below 0.60.
        // For example, 0x8000 gives 0.5, so that square has a well.
        if (((h >>> 44) & 0xFFFFL) / 65536.0F >= CHANCE) return null;
        int span = CELL - 2 * EDGE;
        // span is 36. floorMod keeps the offset non-negative, so square -1 yields chunks -38 to -3
        // and never leaks into square 0.
        return new ChunkPos(cellX * CELL + EDGE + Math.floorMod(h, span),
                cellZ * CELL + EDGE + Math.floorMod(h >>> 20, span));
    }

    /** Whether this chunk is a well site. */
    public static boolean isSite(long seed, ChunkPos chunk) {
        // Floored, so that negative coordinates land in the right square.
        ChunkPos site = siteChunk(seed, Math.floorDiv(chunk.x, CELL), Math.floorDiv(chunk.z, CELL));
        // siteChunk may return null; equals(null) is false, so nearCamp never sees a null site.
        return chunk.equals(site) && !nearCamp(seed, site);
    }

    /**
     * Any camp of any cult within CAMP_CLEAR chunks on both axes removes the site.
     */
    private static boolean nearCamp(long seed, ChunkPos chunk) {
        for (Cult cult : Cult.values())
            for (BlockPos camp : CampSites.within(seed, cult, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(), 80))
                if (chunk.getChessboardDistance(new ChunkPos(camp)) <= CAMP_CLEAR) return true;
        return false;
    }

    /** The middle of a well's site, at height 0. */
    public static BlockPos centre(ChunkPos site) {
        // The height is a placeholder; callers must supply the real one.
        return new BlockPos(site.getMiddleBlockX(), 0, site.getMiddleBlockZ());
    }

    /**
     * Takes block coordinates. The arithmetic shift floors, so block -1 lands in chunk -1, not 0.
     */
    @Nullable
    public static ChunkPos siteAt(long seed, int x, int z) {
        ChunkPos chunk = new ChunkPos(x >> 4, z >> 4);
        return isSite(seed, chunk) ? chunk : null;
    }

    /** The well sites near a point, out to {@code radius} blocks, nearest first. */
    public static List<ChunkPos> within(long seed, int x, int z, int radius) {
        List<ChunkPos> sites = new ArrayList<>();
        // Square edge in blocks: 40 × 16 = 640.
        int span = CELL * 16;
        int cx0 = Math.floorDiv(x - radius, span), cx1 = Math.floorDiv(x + radius, span);
        int cz0 = Math.floorDiv(z - radius, span), cz1 = Math.floorDiv(z + radius, span);
        // Squared in long because an int overflows once radius passes 46340.
        long r2 = (long) radius * radius;
        for (int cellX = cx0; cellX <= cx1; cellX++)
            for (int cellZ = cz0; cellZ <= cz1; cellZ++) {
                ChunkPos site = siteChunk(seed, cellX, cellZ);
                if (site == null) continue;
                long dx = site.getMiddleBlockX() - x, dz = site.getMiddleBlockZ() - z;
                if (dx * dx + dz * dz <= r2 && !nearCamp(seed, site)) sites.add(site);
            }
        // Sorted by the same squared distance used to filter. The callers' early break depends on
        // this order.
        sites.sort(Comparator.comparingLong(p -> {
            long siteDx = p.getMiddleBlockX() - x, siteDz = p.getMiddleBlockZ() - z;
            return siteDx * siteDx + siteDz * siteDz;
        }));
        return sites;
    }

    /** A splitmix64-style mix of three values and the seed. */
    private static long mix(long a, long b, long c, long seed) {
        long h = seed ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
