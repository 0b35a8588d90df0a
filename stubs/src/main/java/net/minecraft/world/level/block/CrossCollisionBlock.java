// Stand-in for Minecraft's CrossCollisionBlock: a post joined to its four sides (fences, panes).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    protected CrossCollisionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected abstract MapCodec<? extends CrossCollisionBlock> codec();

    public static BooleanProperty propertyFor(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> throw new IllegalArgumentException("No side property for " + direction);
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Minecraft builds these boxes from the widths and heights each subclass passes in, and it
        // has a separate, taller collision shape for fences. This stub uses fixed sizes.
        VoxelShape shape = Block.box(6.0, 0.0, 6.0, 10.0, 16.0, 10.0);
        if (state.getValue(NORTH)) {
            shape = Shapes.or(shape, Block.box(7.0, 0.0, 0.0, 9.0, 16.0, 6.0));
        }
        if (state.getValue(SOUTH)) {
            shape = Shapes.or(shape, Block.box(7.0, 0.0, 10.0, 9.0, 16.0, 16.0));
        }
        if (state.getValue(WEST)) {
            shape = Shapes.or(shape, Block.box(0.0, 0.0, 7.0, 6.0, 16.0, 9.0));
        }
        if (state.getValue(EAST)) {
            shape = Shapes.or(shape, Block.box(10.0, 0.0, 7.0, 16.0, 16.0, 9.0));
        }
        return shape;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        if (direction.getAxis().isHorizontal()) {
            // Joining any CrossCollisionBlock lets fences join panes. In Minecraft this rule lives
            // in each subclass, which joins only matching kinds, sturdy faces and, for fences,
            // gates.
            boolean joins = neighborState.getBlock() instanceof CrossCollisionBlock
                    || neighborState.isFaceSturdy(level, neighborPos, direction.getOpposite());
            return state.setValue(propertyFor(direction), joins);
        }
        return state;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }
    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
