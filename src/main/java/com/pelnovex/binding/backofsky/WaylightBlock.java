package com.pelnovex.binding.backofsky;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A waylight of a Whorl copy. It starts unlit and dim; {@link Waylights} lights it when a player
 * comes near, and the last lit one is where a waking player is placed. Its light level follows
 * {@link #LIT}.
 */
public class WaylightBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public WaylightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }
}
