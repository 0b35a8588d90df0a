package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A pillar of the Viscera (sinew, bone mass, intestine, artery): it lies along its AXIS like a
 * log and carries {@link VisceraBlocks#GLOW} like a {@link GlowBlock}.
 */
public class GlowPillarBlock extends RotatedPillarBlock {

    public static final MapCodec<GlowPillarBlock> CODEC = simpleCodec(GlowPillarBlock::new);

    public GlowPillarBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y).setValue(VisceraBlocks.GLOW, 0));
    }

    @Override
    public MapCodec<? extends RotatedPillarBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(VisceraBlocks.GLOW);
    }
}
