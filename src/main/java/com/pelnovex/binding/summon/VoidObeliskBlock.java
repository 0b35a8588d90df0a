/*
 * Keeps a two-block obelisk whole. The player places only the lower half: getStateForPlacement
 * refuses unless the block above is free and inside the build height, and setPlacedBy then writes
 * the upper half there. updateShape and canSurvive keep the pair together by checking each half's
 * vertical partner. Both halves share one state definition of FACING, HALF and the circle's ACTIVE
 * flag, so the upper half starts with the lower half's facing and flag. Only the lower position
 * ever gets a block entity.
 */
package com.pelnovex.binding.summon;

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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A void obelisk, the void tier's piece of a ritual circle: a black stone two blocks high that
 * faces the altar. The lower half carries the {@link VoidObeliskBlockEntity}, whose renderer opens
 * an eye on its face while the circle holds it {@link RitualCircle#ACTIVE}. Breaking either half
 * takes the other with it.
 */
public class VoidObeliskBlock extends BaseEntityBlock {
    public static final MapCodec<VoidObeliskBlock> CODEC = simpleCodec(VoidObeliskBlock::new);
    /**
     * Set at placement to the opposite of the placer's horizontal direction, so the obelisk's face
     * points back at whoever placed it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * Sizes are in sixteenths of a block: the lower half is a 10x16x10 centred column and the
     * upper a narrower 8x14x8 cap.
     */
    private static final VoxelShape LOWER = Block.box(3, 0, 3, 13, 16, 13);
    private static final VoxelShape UPPER = Block.box(4, 0, 4, 12, 14, 12);

    public VoidObeliskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement only overrides FACING, so a freshly placed obelisk is always the LOWER half
        // with ACTIVE false until the circle changes it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER).setValue(RitualCircle.ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // ACTIVE has to be registered here as well, because setValue on a property missing from
        // the definition throws, and both the constructor and the circle set it.
        builder.add(FACING, HALF, RitualCircle.ACTIVE);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels the placement outright. With a build height of 320, a click at Y
        // 319 is refused because the upper half would fall at 320, outside the world.
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Room for the upper half is needed.
        if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The state passed in is the placed lower state, so the upper half inherits its FACING and
        // ACTIVE values and differs only in HALF.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Each half stands only while its partner does.
        DoubleBlockHalf half = state.getValue(HALF);
        // Reacts only to the partner's side: a lower half checks UP (true == true) and an upper
        // half checks DOWN (false == false). Every other direction falls through to the default
        // handling.
        if (direction.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
            // Returning air from updateShape removes this half. If the partner is gone or is the
            // same half, this half removes itself in turn.
            return neighbour.is(this) && neighbour.getValue(HALF) != half
                    ? state : Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Nothing beneath the lower half is checked, so it may stand on any block or even over
        // air.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) return true;
        BlockState below = level.getBlockState(pos.below());
        // An upper half is only valid with a lower half of this same block directly under it.
        return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Turns the mirror into the rotation it implies for the current facing. The facing is
        // reversed when it lies across the mirror and left unchanged when it lies along it.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? LOWER : UPPER;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock draws nothing by default, so the block model would vanish without MODEL.
        // The eye is then drawn on top of the model.
        return RenderShape.MODEL;
    }

    /**
     * Returns null for the upper half, so that position has no block entity at all. Code looking
     * for the eye must use the lower position.
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half holds the eye.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new VoidObeliskBlockEntity(pos, state) : null;
    }
}
