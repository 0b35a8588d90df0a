package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Watching Eye: a block of living flesh with eyes on every open face. The eyes themselves are
 * drawn by its renderer from the {@link WatchingEyeBlockEntity}; staring at one or breaking it is
 * noticed elsewhere.
 */
public class WatchingEyeBlock extends BaseEntityBlock {

    public static final MapCodec<WatchingEyeBlock> CODEC = simpleCodec(WatchingEyeBlock::new);

    public WatchingEyeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WatchingEyeBlockEntity(pos, state);
    }
}
