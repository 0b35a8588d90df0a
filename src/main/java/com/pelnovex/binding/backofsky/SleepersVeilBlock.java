package com.pelnovex.binding.backofsky;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Sleeper's veil: a full block that lets all light through, casts no shade, and sheds
 * drifting motes from its open sides.
 */
public class SleepersVeilBlock extends HalfTransparentBlock {

    public static final MapCodec<SleepersVeilBlock> CODEC = simpleCodec(SleepersVeilBlock::new);

    public SleepersVeilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HalfTransparentBlock> codec() {
        return CODEC;
    }

    /** A full block shape. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** Sky light passes straight through. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** Blocks no light. */
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    /** No ambient-occlusion darkening. */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /** An empty visual shape, so neighbouring faces are not shaded against it. */
    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /**
     * Runs on the client for display only; nothing here changes the world.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // One call in six tries to make a mote.
        if (random.nextInt(6) != 0) return;
        // a mote drifts up from a random horizontal side, if that side is open air
        Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        BlockPos out = pos.relative(side);
        // No mote from a side facing another veil or a block with collision.
        if (level.getBlockState(out).is(this) || !level.getBlockState(out).getCollisionShape(level, out).isEmpty()) {
            return;
        }
        // Example for east: x = pos + 1.02, just past the face, and z = pos + 0.5 ± 0.5 spread
        // along the face.
        double x = pos.getX() + 0.5 + side.getStepX() * 0.52 + (side.getStepX() == 0 ? random.nextDouble() - 0.5 : 0);
        double z = pos.getZ() + 0.5 + side.getStepZ() * 0.52 + (side.getStepZ() == 0 ? random.nextDouble() - 0.5 : 0);
        // The mote starts at a random height in the block and rises at 0.015 to 0.035.
        level.addParticle(WhorlParticles.MOTE.get(), x, pos.getY() + random.nextDouble(), z,
            0.0, 0.015 + random.nextDouble() * 0.02, 0.0);
    }
}
