// Stand-in for Minecraft's FlowingFluid: a fluid with a source form and a flowing form (amount 1..8, or falling).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.LiquidBlock;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount, falling);
    }

    public FluidState getSource(boolean falling) {
        return falling ? new FluidState(getSource(), 8, true) : getSource().defaultFluidState();
    }

    /** The level a liquid block shows for a state: 0 for a source, 8 when falling, else 8 minus the amount. */
    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.isFalling() ? 8 : 0);
    }

    protected BlockState liquidBlockFor(BlockState block, FluidState state) {
        return block.setValue(LiquidBlock.LEVEL, Math.min(getLegacyLevel(state), 15));
    }
}
