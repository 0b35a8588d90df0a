// Stand-in for Minecraft's Fluid: a kind of fluid, its states (source or flowing amount), bucket and tick delay.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 8, false);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public Item getBucket() {
        return Items.AIR;
    }

    public boolean isSource(FluidState state) {
        return false;
    }

    public int getAmount(FluidState state) {
        return state.amount();
    }

    public int getTickDelay(LevelReader level) {
        return 5;
    }

    public boolean isEmpty() {
        return false;
    }

    /** The loader's description of how the fluid behaves; the game's own fluids have theirs in Fluids. */
    public net.neoforged.neoforge.fluids.FluidType getFluidType() {
        return Fluids.EMPTY_TYPE;
    }

    protected float getExplosionResistance() {
        return 0.0F;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    /** The block a fluid state stands as when placed. */
    public BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    /** How high the fluid stands in its cell, 0..1. */
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType().isSame(this) ? 1.0F : getOwnHeight(state);
    }

    public float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
