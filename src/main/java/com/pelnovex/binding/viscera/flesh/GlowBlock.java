package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A full block that carries {@link VisceraBlocks#GLOW} in its state, so a structure can set it
 * alight to any level (its light comes from {@link VisceraBlocks#glow}). New placements are dark.
 */
public class GlowBlock extends Block {

    public static final MapCodec<GlowBlock> CODEC = simpleCodec(GlowBlock::new);

    public GlowBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(VisceraBlocks.GLOW, 0));
    }

    @Override
    protected MapCodec<? extends GlowBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VisceraBlocks.GLOW);
    }
}
