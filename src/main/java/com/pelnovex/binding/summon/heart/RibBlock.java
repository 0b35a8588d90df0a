/*
 * Keeps a two-block rib whole. Placement turns the rib toward the placer among sixteen segments
 * and needs free space above. setPlacedBy writes the upper half there, copying that rotation.
 * updateShape and canSurvive keep the two halves paired, removing a half whose partner above or
 * below is gone. Only the lower half gets a RibBlockEntity, and the renderer, not a block model,
 * draws the bone.
 */
package com.pelnovex.binding.summon.heart;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A rib of the heart stage's cage: a curved bone two blocks high, turned to one of sixteen headings
 * so it arches over the altar ({@link HeartStage#ribRotation}). The lower half carries the
 * {@link RibBlockEntity} that finds its altar, and its renderer bends the bone with the rite.
 * Breaking either half takes the other with it.
 */
public class RibBlock extends BaseEntityBlock {
    public static final MapCodec<RibBlock> CODEC = simpleCodec(RibBlock::new);
    /**
     * Values run 0 to 15, each step a sixteenth of a full turn.
     */
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * A 6x16x6 centred post in sixteenths of a block, used for both halves and every rotation.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);

    public RibBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement only sets ROTATION, so a new rib is always the lower half first.
        registerDefaultState(stateDefinition.any().setValue(ROTATION, 0).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION, HALF);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Returning null cancels placement when the upper half would sit outside the build height
        // or on an occupied block.
        if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            return null;
        }
        // Adding 180 makes the rib face back at the placer. A yaw of 0 gives 180 degrees, which
        // convertToSegment maps to floor(180 * 16 / 360 + 0.5) = segment 8.
        return defaultBlockState().setValue(ROTATION, RotationSegment.convertToSegment(context.getRotation() + 180.0F));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The upper half copies the lower half's ROTATION, so both halves always share a heading.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // Only the partner's side matters: the lower half looks UP and the upper half looks DOWN.
        // Sideways changes fall through to the default handling.
        if (direction.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
            // Turns to air unless the vertical neighbour is this block's other half. Breaking one
            // half therefore clears the other on the next shape update.
            return neighbour.is(this) && neighbour.getValue(HALF) != half
                    ? state : Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The lower half needs nothing beneath it.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) return true;
        BlockState below = level.getBlockState(pos.below());
        // An upper half is valid only above this block's lower half.
        return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotates within 16 segments. A quarter turn clockwise adds 4, so segment 14 becomes 2.
        return state.setValue(ROTATION, rotation.rotate(state.getValue(ROTATION), 16));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirrors within 16 segments. A left-right mirror maps segment r to (16 - r) % 16, so 3
        // becomes 13.
        return state.setValue(ROTATION, mirror.mirror(state.getValue(ROTATION), 16));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The bone is drawn by its renderer, which bends it.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no block entity; only the lower half finds the altar and drives the
        // renderer.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new RibBlockEntity(pos, state) : null;
    }
}
