package com.pelnovex.binding.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * The Lantern of Hope set down as a block: it hangs or stands like any lantern, burns at full
 * light, and lets warm golden motes drift up out of its flame.
 */
public class LanternOfHopeBlock extends LanternBlock {

    /** The gold of the lantern's flame. */
    private static final Vector3f HOPE = new Vector3f(1.0f, 0.82f, 0.35f);

    public LanternOfHopeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A mote on 1 in 3 animation ticks; a hanging lantern's flame sits a little higher.
        if (random.nextInt(3) != 0) return;
        double y = pos.getY() + (state.getValue(HANGING) ? 0.45D : 0.35D);
        level.addParticle(new DustParticleOptions(HOPE, 0.6F),
                pos.getX() + 0.5D + (random.nextDouble() - 0.5D) * 0.2D, y,
                pos.getZ() + 0.5D + (random.nextDouble() - 0.5D) * 0.2D,
                0D, 0.02D + random.nextDouble() * 0.02D, 0D);
    }
}
