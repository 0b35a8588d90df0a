package com.pelnovex.binding.camp;

import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Deterministic camp sites, derived from the world seed with no saved state.
 *
 * The world is cut into cells of {@link #CELL} chunks; each cell holds at most one
 * altar per cult, at a chunk picked by hashing the seed together with the cult and
 * the cell coordinates.  A site that sits within {@link #CROWD} chunks of an earlier
 * cult's site in the same cell is dropped.
 */
public final class CampSites {

    /**
     * 32 chunks is 512 blocks a side.
     */
    public static final int CELL = 32;
    /** Chance a cell of a given cult holds an altar. */
    private static final float CHANCE = 0.70F;
    /** A site sits at least this many chunks in from its cell's edge. */
    private static final int EDGE = 2;
    /** Minimum chunk distance between sites. */
    private static final int CROWD = 3;

    private static final long SALT = 13512958500589L;

    private CampSites() {}

    /** The chunk holding the altar in a cell, or null.  Pure function of seed, cult and cell. */
    @Nullable
    public static ChunkPos siteChunk(long seed, Cult cult, int cellX, int cellZ) {
        // The cult ordinal is hashed in, so reordering Cult moves every site and changes which
        // cult yields.
        long h = mix(cellX, 0x51L + cult.ordinal() * 499L, cellZ, seed ^ 0xC4A3B175EEDL);
        // Bits 44 to 59 give a fraction in [0, 1); about 70% of cells hold a site.
        if (((h >>> 44) & 0xFFFF) / 65536F >= CHANCE) {
            return null;
        }
        // span is 28. Cell (1, -1) puts sites at chunk x 34 to 61 and chunk z -30 to -3.
        int span = CELL - EDGE * 2;
        // x and z take different bits of the hash; floorMod keeps negative hashes in range.
        return new ChunkPos(
                cellX * CELL + EDGE + (int) Math.floorMod(h, (long) span),
                cellZ * CELL + EDGE + (int) Math.floorMod(h >>> 20, (long) span));
    }

    /** Whether this chunk is a cult's site in its cell and not crowded out by an earlier cult. */
    public static boolean isSite(long seed, Cult cult, ChunkPos chunk) {
        int cellX = Math.floorDiv(chunk.x, CELL);
        int cellZ = Math.floorDiv(chunk.z, CELL);
        // equals is false when siteChunk gives null.
        if (!chunk.equals(siteChunk(seed, cult, cellX, cellZ))) {
            return false;
        }
        // A site yields to the sites of cults earlier in enum order.
        for (Cult other : Cult.values()) {
            if (other.ordinal() >= cult.ordinal()) {
                break;
            }
            ChunkPos site = siteChunk(seed, other, cellX, cellZ);
            // A chessboard distance of 3 chunks or less drops this site.
            if (site != null && chunk.getChessboardDistance(site) <= CROWD) {
                return false;
            }
        }
        return true;
    }

    /** The nearest site of one cult, given by its id, within a radius, or null. */
    @Nullable
    public static BlockPos nearest(long seed, String cult, int x, int z, int radius) {
        Cult of = Cult.byId(cult);
        if (of == null) {
            return null;
        }
        List<BlockPos> sites = within(seed, of, x, z, radius);
        return sites.isEmpty() ? null : sites.get(0);
    }

    /** Every site of a cult near x,z, nearest first. */
    public static List<BlockPos> within(long seed, Cult cult, int x, int z, int radius) {
        List<BlockPos> sites = new ArrayList<>();
        // Cells measured in blocks; radius and x, z are block coordinates.
        int span = CELL * 16;
        // Covers every cell touching the square around x, z; the circle test below trims it.
        int cx0 = Math.floorDiv(x - radius, span);
        int cx1 = Math.floorDiv(x + radius, span);
        int cz0 = Math.floorDiv(z - radius, span);
        int cz1 = Math.floorDiv(z + radius, span);
        long r2 = (long) radius * radius;
        for (int cellX = cx0; cellX <= cx1; cellX++) {
            for (int cellZ = cz0; cellZ <= cz1; cellZ++) {
                ChunkPos chunk = siteChunk(seed, cult, cellX, cellZ);
                if (chunk == null) {
                    continue;
                }
                if (!isSite(seed, cult, chunk)) {
                    continue;
                }
                // Distance is measured to the chunk's middle; the returned y is always 0, not a
                // surface height.
                long dx = chunk.getMiddleBlockX() - x;
                long dz = chunk.getMiddleBlockZ() - z;
                if (dx * dx + dz * dz <= r2) {
                    sites.add(new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ()));
                }
            }
        }
        sites.sort(Comparator.comparingLong(p ->
                (long) (p.getX() - x) * (p.getX() - x) + (long) (p.getZ() - z) * (p.getZ() - z)));
        return sites;
    }

    /** splitmix64-style mixer; deterministic across platforms. */
    private static long mix(long a, long b, long c, long seed) {
        // * binds tighter than ^, so each input is multiplied before it is xor-ed in.
        long h = seed ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
