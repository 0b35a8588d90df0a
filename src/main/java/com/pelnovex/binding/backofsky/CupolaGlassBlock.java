package com.pelnovex.binding.backofsky;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The glass of the cupolas. Rendered as transparent glass, but it lets no sky light down and
 * blocks all light passing through it.
 */
public class CupolaGlassBlock extends TransparentBlock {

    public static final MapCodec<CupolaGlassBlock> CODEC = simpleCodec(CupolaGlassBlock::new);
    /** Whether this pane is cracked; false by default. */
    public static final BooleanProperty CRACKED = BooleanProperty.create("cracked");

    public CupolaGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is set after super, once the state definition holding CRACKED has been
        // built.
        registerDefaultState(stateDefinition.any().setValue(CRACKED, false));
    }

    @Override
    protected MapCodec<? extends TransparentBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CRACKED);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // The glass renders as transparent, but sky light stops at it, so the space below is not
        // lit from the sky.
        return false;
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Taking the level's full light level makes the pane stop light as a solid block would.
        return level.getMaxLightLevel();
    }
}
