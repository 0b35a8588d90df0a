package com.pelnovex.binding.summon;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A candle-skull, the bone tier's piece of a ritual circle: a skull with a candle on its crown,
 * turned to any of sixteen headings like a mob head. Its candle burns (light and small flames)
 * while the circle holds it {@link RitualCircle#ACTIVE}.
 */
public class CandleSkullBlock extends Block {
    public static final MapCodec<CandleSkullBlock> CODEC = simpleCodec(CandleSkullBlock::new);
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    /** The skull and the candle on it. */
    private static final VoxelShape SHAPE = net.minecraft.world.phys.shapes.Shapes.or(
            Block.box(4, 0, 4, 12, 8, 12), Block.box(7, 8, 7, 9, 12, 9));

    public CandleSkullBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(ROTATION, 0).setValue(RitualCircle.ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION, RitualCircle.ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the one who places it, as a mob head does.
        return defaultBlockState().setValue(ROTATION,
                RotationSegment.convertToSegment(context.getRotation() + 180.0F));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(ROTATION, rotation.rotate(state.getValue(ROTATION), 16));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(ROTATION, mirror.mirror(state.getValue(ROTATION), 16));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(RitualCircle.ACTIVE)) return;
        // A small flame at the candle's wick, and now and then a wisp of smoke.
        double x = pos.getX() + 0.5, y = pos.getY() + 0.8, z = pos.getZ() + 0.5;
        level.addParticle(SummonParticles.SKULL_FLAME.get(), x, y, z, 0.0, 0.0, 0.0);
        if (random.nextInt(5) == 0) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE, x, y + 0.1, z, 0.0, 0.01, 0.0);
        }
    }
}
