package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Raw flesh, the Viscera's common ground. It carries {@link VisceraBlocks#GLOW} and now and then
 * lets a drop of blood fall from an underside open to the air.
 */
public class FleshBlock extends GlowBlock {

    public static final MapCodec<FleshBlock> CODEC = simpleCodec(FleshBlock::new);

    public FleshBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends FleshBlock> codec() {
        return CODEC;
    }

    @Override
    public void animateTick(final BlockState state, final Level level, final BlockPos pos, final RandomSource random) {
        // About one animate tick in 40, and only where nothing lies beneath.
        if (random.nextInt(40) != 0 || !level.getBlockState(pos.below()).isAir()) return;
        level.addParticle(ModParticles.BLOOD_DRIP.get(),
                pos.getX() + 0.15 + random.nextDouble() * 0.7, pos.getY() - 0.05,
                pos.getZ() + 0.15 + random.nextDouble() * 0.7, 0.0, -0.02, 0.0);
    }
}
