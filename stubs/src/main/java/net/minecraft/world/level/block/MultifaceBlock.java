// Stand-in for Minecraft's MultifaceBlock: a thin growth that can lie on any of the six faces of its cell.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new java.util.EnumMap<>(Map.of(
            Direction.DOWN, BlockStateProperties.DOWN, Direction.UP, BlockStateProperties.UP,
            Direction.NORTH, BlockStateProperties.NORTH, Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.WEST, BlockStateProperties.WEST, Direction.EAST, BlockStateProperties.EAST));

    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = defaultBlockState();
        for (BooleanProperty face : FACES.values()) {
            state = state.setValue(face, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected abstract MapCodec<? extends MultifaceBlock> codec();

    public abstract MultifaceSpreader getSpreader();

    public static BooleanProperty getFaceProperty(Direction direction) {
        return FACES.get(direction);
    }

    public static boolean hasFace(BlockState state, Direction direction) {
        BooleanProperty face = getFaceProperty(direction);
        return state.hasProperty(face) && state.getValue(face);
    }

    /** The faces of the state that are covered. */
    public static java.util.Set<Direction> availableFaces(BlockState state) {
        java.util.Set<Direction> faces = java.util.EnumSet.noneOf(Direction.class);
        for (Direction d : Direction.values()) {
            if (hasFace(state, d)) {
                faces.add(d);
            }
        }
        return faces;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Shapes.empty();
        for (Direction d : availableFaces(state)) {
            VoxelShape face = switch (d) {
                case DOWN -> Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
                case UP -> Block.box(0.0, 15.0, 0.0, 16.0, 16.0, 16.0);
                case NORTH -> Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 1.0);
                case SOUTH -> Block.box(0.0, 0.0, 15.0, 16.0, 16.0, 16.0);
                case WEST -> Block.box(0.0, 0.0, 0.0, 1.0, 16.0, 16.0);
                case EAST -> Block.box(15.0, 0.0, 0.0, 16.0, 16.0, 16.0);
            };
            shape = Shapes.or(shape, face);
        }
        return shape;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /** Whether the block beside the face can hold this growth. */
    public static boolean canAttachTo(BlockGetter level, Direction direction, BlockPos pos, BlockState state) {
        // This stub only asks whether the neighbour's facing side is sturdy, unlike Minecraft,
        // which checks whether that face of the neighbour's support shape or collision shape is
        // full.
        return state.isFaceSturdy(level, pos, direction.getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACES.values().toArray(new BooleanProperty[0]));
    }
}
