package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A lung block that now and then breathes audibly.
 */
public class LungBlock extends Block {
    public static final MapCodec<LungBlock> CODEC = simpleCodec(LungBlock::new);

    public LungBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends LungBlock> codec() {
        return CODEC;
    }

    // --- being alive in the background -------------------------------------

    /**
     * A quiet client-side breath with random volume and pitch, so no two sound
     * alike.
     */
    @Override
    public void animateTick(final BlockState state, final Level level, final BlockPos pos, final RandomSource random) {
        // Only about one animate tick in 30 plays a breath, so breaths stay sparse.
        if (random.nextInt(30) != 0) return;
        // Volume ranges over 0.2 to 0.3 and pitch over 0.85 to 1.10. playLocalSound is
        // client-only, and false plays it without a distance delay.
        level.playLocalSound(
                pos,
                FleshSounds.LUNG_BLOCK_BREATHE.get(),
                SoundSource.BLOCKS,
                0.2f + random.nextFloat() * 0.1f,
                0.85f + random.nextFloat() * 0.25f,
                false
        );
    }
}
