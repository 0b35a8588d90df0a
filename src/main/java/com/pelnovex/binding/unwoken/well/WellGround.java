/*
 * Keeps per-column data for one box: ground height, the depth of water above the ground, and the
 * top and under block states. Each column is filled lazily on its first read through index, so
 * only the columns that callers touch are ever computed. A survey walks real blocks down from the
 * OCEAN_FLOOR_WG heightmap. A foresee asks the generator for its base height instead and leaves
 * the block states empty. Callers must check contains before reading a column, because index does
 * no bounds check.
 */
package com.pelnovex.binding.unwoken.well;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Per-column ground for the well's window, read at most once per column.
 *
 * <p>Two faces: {@link #survey} reads real blocks; {@link #foresee} asks the
 * chunk generator for the surface without generating anything.
 */
final class WellGround {

    /** How far below the heightmap a column is searched for ground. */
    private static final int SEARCH = 48;

    /** The level read by a survey; {@code null} when the ground is foreseen. */
    @Nullable
    private final LevelAccessor level;
    /**
     * Set only for foreseen ground, and returns {ground, water} for a column; a survey leaves it
     * null.
     */
    @Nullable
    private final Foresight foresight;
    final BoundingBox window;
    /**
     * x0 and z0 are the window's minimum corner, and sz is its z-span, which serves as the row
     * stride.
     */
    private final int x0, z0, sz;
    private final int[] ground;   // highest ground block found in the column
    private final int[] water;    // water, lava or ice standing above it
    private final BlockState[] top, under;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private WellGround(@Nullable LevelAccessor level, @Nullable Foresight foresight, BoundingBox window) {
        this.level = level;
        this.foresight = foresight;
        this.window = window;
        x0 = window.minX();
        z0 = window.minZ();
        sz = window.getZSpan();
        // For the usual three-by-three chunk window this is 48 × 48 = 2304 columns.
        int n = window.getXSpan() * sz;
        ground = new int[n];
        water = new int[n];
        top = new BlockState[n];
        under = new BlockState[n];
        // MIN_VALUE marks a column not read yet.
        Arrays.fill(ground, Integer.MIN_VALUE);
    }

    /** Ground read from real blocks. */
    static WellGround survey(LevelAccessor level, BoundingBox window) {
        return new WellGround(level, null, window);
    }

    /** Ground foreseen from the chunk generator; {@link #top}/{@link #under}
     *  fall back to grass/dirt. */
    static WellGround foresee(ServerLevel level, BoundingBox window) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        int sea = generator.getSeaLevel();
        // The base height is one above the top solid block, so floor - 1 is the ground. For
        // example, with floor 60 and sea level 63 this gives ground 59 and water 3; above sea
        // level the water depth clamps to 0.
        return new WellGround(null, (x, z) -> {
            int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            return new int[]{floor - 1, Math.max(0, sea - floor)};
        }, window);
    }

    boolean contains(int x, int z) {
        return x >= x0 && z >= z0 && x <= window.maxX() && z <= window.maxZ();
    }

    int ground(int x, int z) { return ground[index(x, z)]; }

    int water(int x, int z) { return water[index(x, z)]; }

    /**
     * Only a survey fills top, so grass is what foreseen ground reports.
     */
    BlockState top(int x, int z) {
        BlockState t = top[index(x, z)];
        return t != null ? t : Blocks.GRASS_BLOCK.defaultBlockState();
    }

    BlockState under(int x, int z) {
        BlockState u = under[index(x, z)];
        return u != null ? u : Blocks.DIRT.defaultBlockState();
    }

    private int index(int x, int z) {
        // The array is row-major in x. With x0 = z0 = 0 and sz = 48, column (2, 5) maps to 2*48+5
        // = 101.
        int i = (x - x0) * sz + (z - z0);
        if (ground[i] == Integer.MIN_VALUE) {
            // When a foresight is present it is used and look is never called, so foreseen columns
            // keep null top and under.
            if (foresight != null) {
                int[] c = foresight.column(x, z);
                ground[i] = c[0];
                water[i] = c[1];
            } else {
                look(i, x, z);
            }
        }
        return i;
    }

    private void look(int i, int x, int z) {
        LevelAccessor level = this.level;
        if (level == null) return;
        int min = level.getMinBuildHeight();
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        int lowest = Math.max(min, y - SEARCH);
        BlockState state = level.getBlockState(cursor.set(x, y, z));
        // The search stops at SEARCH blocks below the heightmap. If no ground block is met, the
        // lowest block it reached is recorded anyway. For example, heightmap 70 gives y 69 and a
        // lowest of 21.
        while (y > lowest && !isGround(state)) {
            y--;
            state = level.getBlockState(cursor.set(x, y, z));
        }
        ground[i] = y;
        top[i] = state;
        BlockState below = level.getBlockState(cursor.set(x, y - 1, z));
        // When the block below is not ground, the top block stands in for it.
        under[i] = isGround(below) ? below : state;
        int depth = 0;
        // Counts only the unbroken run of water, lava or ice straight above the ground, capped at
        // 39 blocks.
        for (int yy = y + 1; yy < y + 40; yy++) {
            BlockState s = level.getBlockState(cursor.set(x, yy, z));
            if (s.getFluidState().is(FluidTags.WATER) || s.getFluidState().is(FluidTags.LAVA) || s.is(BlockTags.ICE)) {
                depth++;
            } else break;
        }
        water[i] = depth;
    }

    static boolean isGround(BlockState s) {
        // Air and any block holding fluid, waterlogged ones included, are refused before the tag
        // checks.
        if (s.isAir() || !s.getFluidState().isEmpty()) return false;
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
            || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.TERRACOTTA)
            || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY)
            || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
            || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW)
            || s.is(Blocks.CALCITE) || s.is(Blocks.PACKED_ICE)
            || s.is(Blocks.MUD) || s.is(Blocks.DRIPSTONE_BLOCK);
    }

    private interface Foresight { int[] column(int x, int z); }
}
