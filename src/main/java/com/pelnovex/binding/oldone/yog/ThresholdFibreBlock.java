/*
 * Adds a horizontal grain axis to the Threshold base block. The constructor sets Z as the default.
 * Structure rotation swaps X and Z on quarter turns and leaves the axis alone on a half turn or no
 * turn.
 */
package com.pelnovex.binding.oldone.yog;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A Threshold block with a grain along a horizontal axis.
 */
public class ThresholdFibreBlock extends ThresholdBlock {

    public static final MapCodec<ThresholdFibreBlock> CODEC = simpleCodec(ThresholdFibreBlock::new);

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public ThresholdFibreBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Setting AXIS works only because the parent constructor has already built stateDefinition
        // through createBlockStateDefinition below.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected MapCodec<? extends ThresholdFibreBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, AXIS would not exist on the state, and setValue(AXIS, …) would fail.
        builder.add(AXIS);
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return switch (rotation) {
            // A quarter turn either way swaps the axis, so X becomes Z and Z becomes X. A half
            // turn leaves a horizontal axis unchanged.
            case COUNTERCLOCKWISE_90, CLOCKWISE_90 -> state.setValue(AXIS,
                    state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            default -> state;
        };
    }
}
