// Stand-in for Minecraft's FluidState: a fluid with its amount (1..8) and whether it falls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    int amount() {
        return amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public int getAmount() {
        return fluid.getAmount(this);
    }

    public net.neoforged.neoforge.fluids.FluidType getFluidType() {
        return fluid.getFluidType();
    }

    public float getExplosionResistance() {
        return fluid.getExplosionResistance();
    }

    public boolean isFalling() {
        return falling;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return fluid.getHeight(this, level, pos);
    }

    public float getOwnHeight() {
        return fluid.getOwnHeight(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean is(HolderSet<Fluid> fluids) {
        return fluids.contains(fluid.builtInRegistryHolder());
    }

    public Holder<Fluid> holder() {
        return fluid.builtInRegistryHolder();
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }

    /**
     * Compares fluid, amount and falling flag because this stub builds a new state on each call,
     * whereas Minecraft keeps one shared state object per combination and compares states by
     * identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState other && other.fluid == fluid && other.amount == amount && other.falling == falling;
    }

    @Override
    public int hashCode() {
        return (System.identityHashCode(fluid) * 31 + amount) * 2 + (falling ? 1 : 0);
    }

    @Override
    public String toString() {
        return fluid + "[amount=" + amount + (falling ? ",falling" : "") + "]";
    }
}
