/*
 * Defines the shared base block for the Threshold's pieces. Its codec rebuilds it from block
 * properties alone. Its overrides return an empty stack on pick-block, refuse item drops when an
 * explosion removes it, and refuse destruction by any entity. The fibre and glow subclasses keep
 * these three refusals and add their own state properties.
 */
package com.pelnovex.binding.oldone.yog;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A piece of the Threshold. It gives no pick-block item, drops nothing to explosions and
 * cannot be destroyed by entities.
 */
public class ThresholdBlock extends Block {

    /**
     * simpleCodec recreates the block from its Properties only, so subclasses carry extra data as
     * block state properties, not constructor arguments.
     */
    public static final MapCodec<ThresholdBlock> CODEC = simpleCodec(ThresholdBlock::new);

    public ThresholdBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends ThresholdBlock> codec() {
        // Subclasses return their own codec so each block type serialises as itself.
        return CODEC;
    }

    @Override
    public ItemStack getCloneItemStack(
        final LevelReader level, final BlockPos pos, final BlockState state) {
        // Pick-block yields nothing, so the block cannot be copied into a hotbar that way.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canDropFromExplosion(
        final BlockState state,
        final BlockGetter level,
        final BlockPos pos,
        final Explosion explosion) {
        // Even if an explosion removes the block, no item is dropped.
        return false;
    }

    /** No entity can break it. */
    @Override
    public boolean canEntityDestroy(
        final BlockState state,
        final BlockGetter level,
        final BlockPos pos,
        final Entity entity) {
        return false;
    }
}
