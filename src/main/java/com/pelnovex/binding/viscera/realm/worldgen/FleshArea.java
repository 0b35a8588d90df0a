package com.pelnovex.binding.viscera.realm.worldgen;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.heart.HeartCocoons;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bounded terrain access for the flesh features: reads and writes stay within
 * the 3x3 chunks around the origin and clear of the nearest heart cocoon.
 */
final class FleshArea {
    /** What reads as solid outside our own territory: never replaceable,
     * never tissue, never a place to anchor. */
    private static final BlockState OUTSIDE = Blocks.BEDROCK.defaultBlockState();

    final WorldGenLevel level;
    private final int minChunkX, maxChunkX, minChunkZ, maxChunkZ;
    /**
     * Shared by every read and write, so one instance must not be used from several threads.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    // Nearest heart cocoon, kept clear of any change.
    private final BlockPos site;
    /**
     * Only matters beyond the band's +-12 height; within the band the cylinder already covers
     * radius 34.
     */
    private final int keepOut = 20 * 20;     // squared radius of the sphere around the site
    private final int keepOutBand = 34 * 34; // squared radius of the cylinder around the site
    private static final int BAND_REACH = 34;
    private static final int BAND_HALF_HEIGHT = 12;

    /** {@code origin} is where the feature was seeded. */
    FleshArea(WorldGenLevel level, BlockPos origin) {
        this.level = level;
        // Shifts floor negative coordinates, so chunk -1 holds x from -16 to -1.
        int cx = origin.getX() >> 4, cz = origin.getZ() >> 4;
        minChunkX = cx - 1;
        maxChunkX = cx + 1;
        minChunkZ = cz - 1;
        maxChunkZ = cz + 1;
        site = HeartCocoons.nearest(HeartCocoons.seed(level.getLevel()), origin.getX(), origin.getZ());
    }

    /** Within the 3x3 chunks and height range, and outside both cocoon clearance zones. */
    boolean contains(int x, int y, int z) {
        int cx = x >> 4, cz = z >> 4;
        // Heights 1 to 190 only.
        if (y < 1 || y >= 191 || cx < minChunkX || cx > maxChunkX
                || cz < minChunkZ || cz > maxChunkZ) return false;
        int dx = x - site.getX(), dy = y - site.getY(), dz = z - site.getZ();
        if (Math.abs(dy) <= BAND_HALF_HEIGHT && dx * dx + dz * dz <= keepOutBand)
            return false;
        return dx * dx + dy * dy + dz * dz > keepOut;
    }

    BlockState get(int x, int y, int z) {
        // Cells outside read as bedrock, so open, tissue and replaceable are all false there.
        return contains(x, y, z) ? level.getBlockState(pos.set(x, y, z)) : OUTSIDE;
    }

    BlockState get(BlockPos p) { return get(p.getX(), p.getY(), p.getZ()); }

    boolean open(int x, int y, int z) { return get(x, y, z).isAir(); }

    boolean open(BlockPos p) { return open(p.getX(), p.getY(), p.getZ()); }

    boolean tissue(int x, int y, int z) { return isTissue(get(x, y, z)); }

    boolean tissue(BlockPos p) { return tissue(p.getX(), p.getY(), p.getZ()); }

    /** Only air or tissue may be overwritten. */
    boolean replaceable(int x, int y, int z) {
        BlockState state = get(x, y, z);
        return state.isAir() || isTissue(state);
    }

    /** Replaces an air or tissue cell, leaving everything else untouched. */
    boolean set(int x, int y, int z, BlockState state) {
        if (!contains(x, y, z) || !replaceable(x, y, z)) return false;
        // Flag 2 notifies clients without neighbour block updates.
        level.setBlock(pos.set(x, y, z), state, 2);
        return true;
    }

    boolean set(BlockPos p, BlockState state) {
        return set(p.getX(), p.getY(), p.getZ(), state);
    }

    /** Whether any of the six neighbours is open. */
    boolean exposed(int x, int y, int z) {
        // Neighbours outside the area read as bedrock and never count as open.
        for (Direction d : Direction.values())
            if (open(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()))
                return true;
        return false;
    }

    /**
     * Steps from the start toward a surface; null when the first non-air cell
     * is not tissue or none is found within {@code max} steps.
     */
    @Nullable
    BlockPos surface(BlockPos start, Direction dir, int max) {
        // The start cell itself is never checked; the first cell looked at is one step away.
        BlockPos.MutableBlockPos p = start.mutable();
        for (int i = 0; i < max; i++) {
            p.move(dir);
            BlockState state = get(p);
            if (!state.isAir()) return isTissue(state) ? p.immutable() : null;
        }
        return null;
    }

    static boolean isTissue(BlockState state) {
        return state.is(VisceraBlocks.FLESH.get())
                || state.is(VisceraBlocks.FATTY_TISSUE.get())
                || state.is(VisceraBlocks.BONE_MASS.get())
                || state.is(VisceraBlocks.GUM.get());
    }
}
