package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.ritual.Sigil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A sigil drawn in blood chalk on the ground: SIGIL holds which of the twelve {@link Sigil}s it
 * is (by ordinal) and LIT whether a rite has kindled it. It needs a sturdy floor and is wiped
 * away when that goes.
 */
public class SigilBlock extends Block {

    public static final MapCodec<SigilBlock> CODEC = simpleCodec(SigilBlock::new);
    /** The sigil's ordinal in {@link Sigil}. */
    public static final IntegerProperty SIGIL = IntegerProperty.create("sigil", 0, Sigil.values().length - 1);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** A film of chalk one sixteenth high. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);
    private static final Vector3f EMBER = new Vector3f(0.85f, 0.12f, 0.16f);

    public SigilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SIGIL, 0).setValue(LIT, false));
    }

    /** The unlit drawing of the given sigil. */
    public static BlockState of(Sigil sigil) {
        return ModBlocks.SIGIL.get().defaultBlockState()
                .setValue(SIGIL, sigil.ordinal()).setValue(LIT, false);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SIGIL, LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /** A lit sigil smoulders with red embers. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(LIT) || random.nextInt(3) != 0) return;
        level.addParticle(new DustParticleOptions(EMBER, 0.8F),
                pos.getX() + 0.2D + random.nextDouble() * 0.6D, pos.getY() + 0.1D,
                pos.getZ() + 0.2D + random.nextDouble() * 0.6D, 0D, 0.03D, 0D);
    }
}
