package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A heart block that beats on: a slow double thump heard nearby, on the same beat for every heart
 * block in the world. It carries {@link VisceraBlocks#GLOW}.
 */
public class HeartBlock extends GlowBlock {

    public static final MapCodec<HeartBlock> CODEC = simpleCodec(HeartBlock::new);
    /** One beat every 30 ticks, a second and a half. */
    private static final int BEAT = 30;

    public HeartBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HeartBlock> codec() {
        return CODEC;
    }

    /**
     * Animate ticks come at random, so the beat plays on whichever animate tick falls within the
     * first two ticks of a beat, and only on one tick in four of those, to keep a wall of hearts
     * from drumming.
     */
    @Override
    public void animateTick(final BlockState state, final Level level, final BlockPos pos, final RandomSource random) {
        if (level.getGameTime() % BEAT > 1 || random.nextInt(4) != 0) return;
        level.playLocalSound(pos, FleshSounds.HEART_BLOCK_BEAT.get(), SoundSource.BLOCKS,
                0.35f + random.nextFloat() * 0.1f, 0.9f + random.nextFloat() * 0.1f, false);
    }
}
