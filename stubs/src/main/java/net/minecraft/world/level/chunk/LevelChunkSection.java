// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmpty;

    public LevelChunkSection() {
        java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /** Sets a state at local coordinates; returns the old one. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        int i = index(x, y, z);
        BlockState old = states[i];
        if (!old.isAir()) nonEmpty--;
        if (!state.isAir()) nonEmpty++;
        states[i] = state;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmpty == 0;
    }

    /**
     * Does nothing, and setBlockState ignores useLocks; Minecraft's lock the section's containers.
     */
    public void acquire() {
    }

    public void release() {
    }
}
