package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Ichorite ore: a vein of hardened ichor that glows faintly and now and then beads a glint of
 * ichor on a face open to the air.
 */
public class IchoriteOreBlock extends Block {

    public static final MapCodec<IchoriteOreBlock> CODEC = simpleCodec(IchoriteOreBlock::new);
    /** The yellow-green of raw ichorite. */
    private static final Vector3f GLINT = new Vector3f(0.78f, 0.86f, 0.22f);

    public IchoriteOreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // One glint on 1 in 5 animation ticks, on a face with air in front of it.
        if (random.nextInt(5) != 0) return;
        Direction side = Direction.values()[random.nextInt(6)];
        if (!level.getBlockState(pos.relative(side)).isAir()) return;
        double x = pos.getX() + 0.5D + side.getStepX() * 0.55D + (side.getStepX() == 0 ? random.nextDouble() - 0.5D : 0D);
        double y = pos.getY() + 0.5D + side.getStepY() * 0.55D + (side.getStepY() == 0 ? random.nextDouble() - 0.5D : 0D);
        double z = pos.getZ() + 0.5D + side.getStepZ() * 0.55D + (side.getStepZ() == 0 ? random.nextDouble() - 0.5D : 0D);
        level.addParticle(new DustParticleOptions(GLINT, 0.7F), x, y, z, 0D, 0D, 0D);
    }
}
