package com.pelnovex.binding.camp;

import java.util.ArrayDeque;
import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A surveyed square of land at a camp site.  For every column of the window it
 * records where the ground stands and how deep the water over it is, so a
 * column is read at most once.
 *
 * It is built two ways:
 *
 *  - Survey reads the ground the world already has, walking down from the
 *    heightmap per column and recording where it stopped.
 *  - Foresight asks the chunk generator where the ground will stand, reading
 *    no blocks; each column is computed the first time it is asked for.
 */
final class CampGround {

    /** How far above the ground or water surface {@link #clear} empties a column. */
    private static final int CANOPY = 34;

    /**
     * Null when built by foresee; only ground() and water() may be used then, since everything
     * else reads or writes blocks through it.
     */
    @Nullable
    final WorldGenLevel level;
    @Nullable
    private final Foresight foresight;
    final BoundingBox window;
    /**
     * The arrays are laid out x-major: index = (x - x0) * sz + (z - z0). A window 10 by 6 starting
     * at (100, 200) puts column (103, 202) at 3 * 6 + 2 = 20.
     */
    private final int x0;
    private final int z0;
    private final int sx;
    private final int sz;
    private final int[] ground;
    private final int[] water;
    /**
     * top and under are only filled by survey; in a foreseen ground they stay null.
     */
    private final BlockState[] top;
    private final BlockState[] under;
    /**
     * One cursor is reused by every read and write, so an instance must not be used from more than
     * one thread at once.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /** Marks a column that has not been read yet. */
    private static final int UNREAD = Integer.MIN_VALUE;

    /** Reads one column's ground and water ahead of the world existing: {ground, water depth}. */
    interface Foresight {
        int[] column(int x, int z);
    }

    private CampGround(@Nullable WorldGenLevel level, BoundingBox window, @Nullable Foresight foresight) {
        this.level = level;
        this.foresight = foresight;
        this.window = window;
        this.x0 = window.minX();
        this.z0 = window.minZ();
        this.sx = window.getXSpan();
        this.sz = window.getZSpan();
        this.ground = new int[sx * sz];
        this.water = new int[sx * sz];
        this.top = new BlockState[sx * sz];
        this.under = new BlockState[sx * sz];
    }

    /** Read every column of the live world up front. */
    static CampGround survey(WorldGenLevel level, BoundingBox window) {
        CampGround g = new CampGround(level, window, null);
        for (int i = 0; i < g.sx; i++) {
            for (int k = 0; k < g.sz; k++) {
                g.column(g.x0 + i, g.z0 + k);
            }
        }
        return g;
    }

    /** Lay out from the generator's noise alone, reading no blocks; columns are read on first use. */
    static CampGround foresee(ServerLevel level, BoundingBox window) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        int sea = generator.getSeaLevel();
        // OCEAN_FLOOR_WG gives the first free y above the floor, so ground is floor - 1, and water
        // is how far sea level stands over the floor. With sea 63 and floor 58, ground is 57 and
        // water 5; on dry land water is 0.
        CampGround g = new CampGround(null, window, (x, z) -> {
            int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            return new int[] { floor - 1, Math.max(0, sea - floor) };
        });
        // Only ground is marked UNREAD; index() treats that mark as "ask the generator". water,
        // top and under keep their defaults until then.
        Arrays.fill(g.ground, UNREAD);
        return g;
    }

    /**
     * Only ground() and water() go through here, so only they trigger a foresight read. top, shape
     * and clear index the arrays directly. There is no bounds check: x and z must satisfy
     * contains().
     */
    private int index(int x, int z) {
        int index = (x - x0) * sz + (z - z0);
        if (foresight != null && ground[index] == UNREAD) {
            int[] c = foresight.column(x, z);
            ground[index] = c[0];
            water[index] = c[1];
        }
        return index;
    }

    /** Reads one column of the live world: ground height, surface and under blocks, water depth. */
    private void column(int x, int z) {
        int index = (x - x0) * sz + (z - z0);
        int min = level.getMinBuildHeight();
        // The heightmap is the first free y, so one less is the topmost block.
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        // The heightmap can read the canopy instead of the floor, so look down
        // for the first block that is really ground, at most 48 blocks.
        int lowest = Math.max(min, y - 48);
        BlockState state = level.getBlockState(cursor.set(x, y, z));
        // The walk stops at lowest even when no ground was met; ground is then the last y probed,
        // at most 48 below the heightmap.
        while (y > lowest && !isGround(state)) {
            state = level.getBlockState(cursor.set(x, --y, z));
        }
        ground[index] = y;
        top[index] = state;
        BlockState below = level.getBlockState(cursor.set(x, y - 1, z));
        // When the block below is not ground, the surface block stands in for it as the fill.
        under[index] = isGround(below) ? below : state;
        int depth = 0;
        // Water and ice directly above the ground are counted, at most 39 blocks. Ice counts, so a
        // frozen column reads as under water and shape leaves it alone.
        for (int yy = y + 1; yy < y + 40; yy++) {
            BlockState s = level.getBlockState(cursor.set(x, yy, z));
            if (!s.getFluidState().is(FluidTags.WATER) && !s.is(BlockTags.ICE)) {
                break;
            }
            depth++;
        }
        water[index] = depth;
    }

    /**
     * Air and any block holding fluid, waterlogged ones included, are never ground. Logs and
     * leaves match none of these tags, which lets the downward walk pass through a canopy.
     */
    static boolean isGround(BlockState state) {
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return false;
        }
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.CALCITE) || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.MUD) || state.is(Blocks.DRIPSTONE_BLOCK);
    }

    boolean contains(int x, int z) {
        // The upper bounds are exclusive: x0 + sx is one past window.maxX().
        return x >= x0 && z >= z0 && x < x0 + sx && z < z0 + sz;
    }

    int ground(int x, int z) {
        return ground[index(x, z)];
    }

    int water(int x, int z) {
        return water[index(x, z)];
    }

    /** The surface block surveyed for the column. */
    BlockState top(int x, int z) {
        return top[(x - x0) * sz + (z - z0)];
    }

    /** Whether a log stands directly on the column's ground. */
    boolean hasTrunk(int x, int z) {
        // Reads the block standing on the ground, so this needs the live level; it is false
        // outside the window.
        return contains(x, z) && level.getBlockState(cursor.set(x, ground(x, z) + 1, z)).is(BlockTags.LOGS);
    }

    /**
     * Bring one column's ground to height y: fill up or cut down.  A fill is
     * made of the block under the surface (dirt in place of grass, podzol or
     * mycelium) capped with the surveyed surface block.  Columns under water,
     * or outside the window, are left alone.
     */
    void shape(int x, int z, int y) {
        // The target y itself must lie inside the window vertically.
        if (!contains(x, z) || !window.isInside(x, y, z)) {
            return;
        }
        int index = (x - x0) * sz + (z - z0);
        int g = ground[index];
        // ground is updated at the end, so repeating a call with the same y does nothing.
        if (water[index] > 0 || y == g) {
            return;
        }
        BlockState surface = top[index];
        BlockState fill = under[index];
        // Buried layers take plain dirt; only the capping block keeps the surveyed surface type.
        if (fill.is(Blocks.GRASS_BLOCK) || fill.is(Blocks.PODZOL) || fill.is(Blocks.MYCELIUM)) {
            fill = Blocks.DIRT.defaultBlockState();
        }
        if (y > g) {
            // The old surface at g is overwritten by fill too. From g 64 to y 67: 64, 65 and 66
            // get fill and 67 the surface.
            for (int yy = g; yy < y; yy++) {
                // Flag 2 sends the change to clients without neighbour block updates.
                level.setBlock(cursor.set(x, yy, z), fill, 2);
            }
            level.setBlock(cursor.set(x, y, z), surface, 2);
            clearLoose(x, y + 1, z, 3);
        } else {
            // An upright trunk on the column is extended down to the new ground instead of left hanging.
            BlockState above = level.getBlockState(cursor.set(x, g + 1, z));
            // Only a vertical log counts; a sideways log is cut away like anything else.
            boolean trunk = above.is(BlockTags.LOGS) && above.hasProperty(RotatedPillarBlock.AXIS)
                    && above.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y;
            // From g 70 to y 67: 70, 69 and 68 become air, or copies of the trunk, and 67 the
            // surface.
            for (int yy = g; yy > y; yy--) {
                level.setBlock(cursor.set(x, yy, z), trunk ? above : Blocks.AIR.defaultBlockState(), 2);
            }
            level.setBlock(cursor.set(x, y, z), surface, 2);
            if (!trunk) {
                // Growth that stood on the old ground would now float, so it goes; a trunk keeps
                // its standing blocks.
                clearLoose(x, g + 1, z, 3);
            }
        }
        // Kept in step so later shape and clear calls work from the new height.
        ground[index] = y;
    }

    /** Clear replaceable growth above a column, stopping at air, fluid or anything solid. */
    private void clearLoose(int x, int y, int z, int n) {
        // At most n blocks. It stops at the first air, so only a stack resting directly on the
        // surface is taken.
        for (int yy = y; yy < y + n; yy++) {
            BlockState s = level.getBlockState(cursor.set(x, yy, z));
            if (s.isAir()) {
                return;
            }
            if (!s.canBeReplaced() || !s.getFluidState().isEmpty()) {
                return;
            }
            // cursor still points at yy here.
            level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /** Empty the column from just above its ground or water up to CANOPY blocks higher, within the window. */
    void clear(int x, int z) {
        if (!contains(x, z)) {
            return;
        }
        int index = (x - x0) * sz + (z - z0);
        // Clearing starts above the water surface, so the water stays. For ground 60 and water 3
        // it runs from 64 through 98.
        int from = ground[index] + water[index] + 1;
        // The loop is inclusive, so CANOPY + 1 blocks are visited.
        for (int yy = from; yy <= from + CANOPY; yy++) {
            // Stops at the first y outside the window; a column whose start lies below or above
            // the window is left untouched.
            if (!window.isInside(x, yy, z)) {
                return;
            }
            BlockState s = level.getBlockState(cursor.set(x, yy, z));
            if (!s.isAir()) {
                level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Remove the non-persistent leaves in the box that have lost their support.
     *
     * Distances are spread breadth-first from the logs and from the leaves on
     * the box's edge (which keep their stored distance); any leaf left farther
     * than 6 from support is removed.
     */
    void pruneLeaves(BoundingBox box) {
        // Only the part inside the window is touched; nothing happens when the two do not overlap.
        BoundingBox b = intersect(box, window);
        if (b == null) {
            return;
        }
        int bx = b.getXSpan();
        int by = b.getYSpan();
        int bz = b.getZSpan();
        // Cell (i, j, k) is at (i * by + j) * bz + k.
        byte[] dist = new byte[bx * by * bz];
        // 127 marks "unreached"; it is above 6, so a leaf never reached is removed.
        Arrays.fill(dist, (byte) 127);
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int i = 0; i < bx; i++) {
            for (int j = 0; j < by; j++) {
                for (int k = 0; k < bz; k++) {
                    BlockState s = level.getBlockState(cursor.set(b.minX() + i, b.minY() + j, b.minZ() + k));
                    int d = -1;
                    if (s.is(BlockTags.LOGS)) {
                        d = 0;
                    } else if (s.getBlock() instanceof LeavesBlock
                            && (i == 0 || j == 0 || k == 0 || i == bx - 1 || j == by - 1 || k == bz - 1)) {
                        d = s.getValue(LeavesBlock.DISTANCE);
                    }
                    if (d >= 0) {
                        dist[(i * by + j) * bz + k] = (byte) d;
                        queue.add(new int[] { i, j, k });
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            int d = dist[(c[0] * by + c[1]) * bz + c[2]];
            // Spreading stops at 6, so a leaf survives only at distance 6 or less.
            if (d >= 6) {
                continue;
            }
            for (Direction dir : Direction.values()) {
                int i = c[0] + dir.getStepX();
                int j = c[1] + dir.getStepY();
                int k = c[2] + dir.getStepZ();
                if (i < 0 || j < 0 || k < 0 || i >= bx || j >= by || k >= bz) {
                    continue;
                }
                int n = (i * by + j) * bz + k;
                // Only a shorter distance overwrites. Edge seeds start at different distances, so
                // a cell may be queued more than once before it settles.
                if (dist[n] > d + 1) {
                    BlockState s = level.getBlockState(cursor.set(b.minX() + i, b.minY() + j, b.minZ() + k));
                    // Only leaves carry distance; any other block stops the spread.
                    if (s.getBlock() instanceof LeavesBlock) {
                        dist[n] = (byte) (d + 1);
                        queue.add(new int[] { i, j, k });
                    }
                }
            }
        }
        for (int i = 0; i < bx; i++) {
            for (int j = 0; j < by; j++) {
                for (int k = 0; k < bz; k++) {
                    if (dist[(i * by + j) * bz + k] > 6) {
                        BlockState s = level.getBlockState(cursor.set(b.minX() + i, b.minY() + j, b.minZ() + k));
                        // Persistent leaves are kept whatever their distance.
                        if (s.getBlock() instanceof LeavesBlock && !s.getValue(LeavesBlock.PERSISTENT)) {
                            level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
    }

    private static BoundingBox intersect(BoundingBox a, BoundingBox b) {
        int minX = Math.max(a.minX(), b.minX());
        int minY = Math.max(a.minY(), b.minY());
        int minZ = Math.max(a.minZ(), b.minZ());
        int maxX = Math.min(a.maxX(), b.maxX());
        int maxY = Math.min(a.maxY(), b.maxY());
        int maxZ = Math.min(a.maxZ(), b.maxZ());
        // Bounds are inclusive; the result is null if any axis fails to overlap.
        return (minX <= maxX && minY <= maxY && minZ <= maxZ) ? new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }

    /** Smoothstep of t clamped to [0, 1]: 0 at 0, 1 at 1, eased between. */
    static double smooth(double t) {
        // For example t = 0.5 gives 0.5, and t = 0.25 gives 0.15625.
        t = Mth.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
