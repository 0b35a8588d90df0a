package com.pelnovex.binding.backofsky.kin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible, shapeless block of ember light.
 *
 * <p>Its {@link #LEVEL} starts at 15 and, once dimming begins, falls by
 * {@link #DIM_STEP} every {@link #DIM_EVERY} ticks until the block is
 * removed.</p>
 */
public class EmberLightBlock extends Block {

    /**
     * Every block supplies a codec through `codec()`.
     */
    public static final MapCodec<EmberLightBlock> CODEC = simpleCodec(EmberLightBlock::new);

    /** The current brightness. */
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    public static final int DIM_EVERY = 20;
    public static final int DIM_STEP = 3;

    /** How long a light lasts, in ticks. */
    public static final int EMBER_TICKS = 1200;

    public EmberLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new light is always at full brightness, 15.
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 15));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    /**
     * Places a full-strength ember light at a position that is air or already
     * an ember light, and schedules its dimming so it is gone after about
     * {@code ticks}.
     *
     * @return false when the position is occupied or outside the world
     */
    public static boolean light(ServerLevel level, BlockPos pos, int ticks) {
        BlockState there = level.getBlockState(pos);
        // Only air or another ember light is replaced. Relighting an existing light resets it to
        // 15.
        if (!there.isAir() && !there.is(SkyKinBlocks.EMBER_LIGHT.get())) {
            return false;
        }
        if (!level.isInWorldBounds(pos)) {
            return false;
        }

        if (there.is(SkyKinBlocks.EMBER_LIGHT.get())) {
            // Drop any pending dim tick so the new schedule takes its place.
            level.getBlockTicks().clearArea(new BoundingBox(pos));
        }
        // `UPDATE_ALL` notifies neighbours and clients so the light change spreads.
        level.setBlock(pos, SkyKinBlocks.EMBER_LIGHT.get().defaultBlockState(), Block.UPDATE_ALL);
        // Time taken to dim from 15 to nothing.
        int dimming = 100;
        // Dimming from 15 takes 12, 9, 6 and 3, then removal at 0. That is five ticks of 20, which
        // is 100. Example: `ticks` 1200 starts dimming at 1100 and the block is gone near 1200.
        // Any `ticks` of 100 or less starts dimming after one tick.
        level.scheduleTick(pos, SkyKinBlocks.EMBER_LIGHT.get(), Math.max(1, ticks - dimming));
        return true;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The first scheduled tick is the first dim. 15 minus 3 gives 12.
        int now = state.getValue(LEVEL) - DIM_STEP;
        if (now <= 0) {
            // Reaching zero removes the block, so no ember light stays at level 0.
            level.removeBlock(pos, false);
            return;
        }
        level.setBlock(pos, state.setValue(LEVEL, now), Block.UPDATE_ALL);
        // Each later step follows `DIM_EVERY` ticks after the previous one.
        level.scheduleTick(pos, this, DIM_EVERY);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Fewer particles the dimmer the light.
        if (random.nextInt(16) >= state.getValue(LEVEL)) {
            // At level 15 a particle shows on 15 of 16 display ticks. At level 3 it shows on 3 of
            // 16.
            return;
        }
        // Particles stay within 0.35 of the block centre horizontally. They rise from 0.3 to 0.8
        // above the block's base.
        double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.7;
        double y = pos.getY() + 0.3 + random.nextDouble() * 0.5;
        double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.7;
        // About one particle in three is an end rod. The rest are wax-off.
        level.addParticle(
                random.nextInt(3) == 0 ? ParticleTypes.END_ROD : ParticleTypes.WAX_OFF,
                x, y, z, 0.0, 0.01, 0.0);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty shape means the block cannot be targeted or collided with.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes straight through, so the light never shades the column below.
        return true;
    }
}
