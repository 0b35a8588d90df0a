/*
 * Defines a block whose only state is an integer glow from 0 to 15, starting at 0, and a static
 * light() helper that reads that value back from a state.
 */
package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The Carved Eye: a carving whose light level is carried by its
 * {@code glow} state.
 */
public class CarvedEyeBlock extends Block
{

    public static final MapCodec<CarvedEyeBlock> CODEC = simpleCodec(CarvedEyeBlock::new);
    public static final IntegerProperty GLOW = IntegerProperty.create("glow", 0, 15);

    public CarvedEyeBlock(BlockBehaviour.Properties props)
    {
        super(props);
        // New placements start at glow 0, so light() returns 0 until the state is set otherwise.
        registerDefaultState(stateDefinition.any().setValue(GLOW, 0));
    }

    @Override
    protected MapCodec<? extends CarvedEyeBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        // The base Block constructor calls this before our constructor sets GLOW on the default
        // state, so the property must be registered here.
        builder.add(GLOW);
    }

    /** The carving's light, 0..15, read from the state's glow. */
    public static int light(BlockState state)
    {
        // Expects a state of this block, since other blocks' states carry no glow to read.
        return state.getValue(GLOW);
    }
}
