/*
 * A stair block with an added LIT state that glows at light level 12 and, while lit, keeps its
 * stair shape when its neighbours change. Its codec rebuilds it from a base state plus the usual
 * block properties.
 */
package com.pelnovex.binding.backofsky;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class WhorlStairBlock extends StairBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final MapCodec<WhorlStairBlock> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(BlockState.CODEC.fieldOf("base_state").forGetter(block -> block.baseState), propertiesCodec())
                    .apply(instance, WhorlStairBlock::new));

    public WhorlStairBlock(BlockState base, BlockBehaviour.Properties properties) {
        // The light function reads LIT on every state, so LIT must exist on all of them, and
        // createBlockStateDefinition adds it. Unlit states give 0.
        super(base, properties.lightLevel(state -> state.getValue(LIT) ? 12 : 0));
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    public MapCodec<? extends StairBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The super call runs first so the inherited facing, half, shape and waterlogged
        // properties stay in the definition alongside LIT.
        builder.add(LIT);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
        BlockState updated = super.updateShape(state, facing, facingState, level, pos, facingPos);

        // A lit stair keeps its shape instead of reshaping to its neighbours.
        if (state.getValue(LIT) && updated.is(this)) {
            // The old SHAPE is copied back onto the updated state. For example, a lit straight
            // stair that gains a side neighbour would become an inner corner but stays straight.
            // The updated.is(this) check skips this when the update replaced the block.
            return updated.setValue(SHAPE, state.getValue(SHAPE));
        }

        return updated;
    }
}
