package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cloud tree's leaves: they decay like any leaves and now and then shed a wisp of white
 * vapour below them.
 */
public class CloudLeavesBlock extends LeavesBlock {

    public static final MapCodec<CloudLeavesBlock> CODEC = simpleCodec(CloudLeavesBlock::new);

    public CloudLeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends LeavesBlock> codec() {
        return CODEC;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        super.animateTick(state, level, pos, random);
        // A wisp on 1 in 12 animation ticks, and only under open air below.
        if (random.nextInt(12) != 0 || !level.getBlockState(pos.below()).isAir()) return;
        level.addParticle(ParticleTypes.CLOUD,
                pos.getX() + random.nextDouble(), pos.getY() - 0.05D, pos.getZ() + random.nextDouble(),
                0.0D, -0.01D, 0.0D);
    }
}
