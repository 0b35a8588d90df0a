package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.deep.Rifts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A piece of a rift's frame in the Deep: a thin glowing tear standing across its AXIS. Standing
 * in it pulls a player through (see {@link Rifts#touch}). The frame lives only as long as its
 * heart ({@link RiftHeartBlock}): a piece that finds no heart near it any more closes, and the
 * pieces beside it follow.
 */
public class DeepRiftBlock extends Block {

    public static final MapCodec<DeepRiftBlock> CODEC = simpleCodec(DeepRiftBlock::new);
    /** The horizontal axis the tear runs along: X or Z. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /** How far a piece can stand from the heart: the frame's half-width and half-height. */
    private static final int REACH = 3;
    private static final VoxelShape X_SHAPE = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape Z_SHAPE = Block.box(6, 0, 0, 10, 16, 16);
    private static final Vector3f GREEN = new Vector3f(0.35f, 0.95f, 0.5f);

    public DeepRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS) == Direction.Axis.X ? X_SHAPE : Z_SHAPE;
    }

    /** A player inside the tear is pulled a little further each tick. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level instanceof ServerLevel server && entity instanceof ServerPlayer player) {
            Rifts.touch(player, server);
        }
    }

    /** When a piece of the same frame goes, this one checks soon after whether its heart is left. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (!(neighborState.getBlock() instanceof DeepRiftBlock)) {
            level.scheduleTick(pos, this, 2);
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        closeIfOrphaned(state, level, pos);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        closeIfOrphaned(state, level, pos);
    }

    /** Removes this piece when no heart stands within the frame around it. */
    protected void closeIfOrphaned(BlockState state, ServerLevel level, BlockPos pos) {
        if (state.getBlock() instanceof RiftHeartBlock) return;
        Direction along = state.getValue(AXIS) == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        for (int dy = -REACH; dy <= REACH; dy++) {
            for (int k = -REACH; k <= REACH; k++) {
                if (level.getBlockState(pos.above(dy).relative(along, k)).getBlock() instanceof RiftHeartBlock) {
                    return;
                }
            }
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A green mote on 1 in 4 animation ticks, drifting up out of the tear.
        if (random.nextInt(4) != 0) return;
        level.addParticle(new DustParticleOptions(GREEN, 0.8F),
                pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
                0D, 0.02D, 0D);
    }
}
