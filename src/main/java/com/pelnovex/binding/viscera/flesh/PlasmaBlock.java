package com.pelnovex.binding.viscera.flesh;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

import org.joml.Vector3f;

/**
 * The plasma liquid block. On top of the plain liquid behaviour it gives
 * non-player living entities in it a mild regeneration and sheds pale motes
 * from its surface.
 */
public class PlasmaBlock extends LiquidBlock {
    private static final Vector3f MOTE = new Vector3f(1.0f, 0.86f, 0.52f);
    /**
     * Refreshing at 45 of 90 ticks with checks 10 ticks apart means the effect never falls below
     * about 35 ticks while the entity stays in plasma.
     */
    private static final int REFRESH_BELOW = 45, REGEN_TICKS = 90;

    public PlasmaBlock(final FlowingFluid fluid, final BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }

    // --- soothing ------------------------------------------------------------

    /**
     * Non-player living entities inside the block get soothed server-side.
     */
    @Override
    protected void entityInside(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
        if (level.isClientSide || !(entity instanceof LivingEntity living) || entity instanceof Player) return;
        soothe(living);
    }

    /**
     * Every ten ticks, while in plasma, refreshes a short regeneration effect
     * once the current one runs low.
     */
    public static void soothe(final LivingEntity living) {
        // tickCount is the same for every call in one tick, so several plasma cells touching the
        // entity all pass or all skip together.
        if (living.tickCount % 10 != 0) return;

        // entityInside fires on cell overlap alone, so this confirms the entity is actually within
        // the fluid.
        if (!living.isInFluidType(VisceraFluids.PLASMA_TYPE.value())) return;

        final MobEffectInstance regen = living.getEffect(MobEffects.REGENERATION);
        if (regen == null || regen.getDuration() < REFRESH_BELOW) {
            living.addEffect(new MobEffectInstance(MobEffects.REGENERATION, REGEN_TICKS, 0, true, true));
        }
    }

    // --- being alive in the background -------------------------------------

    /**
     * Occasional motes rising from an uncovered surface.
     */
    @Override
    public void animateTick(final BlockState state, final Level level, final BlockPos pos, final RandomSource random) {
        // This fires on about one animate tick in 14, and only with air directly above.
        if (random.nextInt(14) != 0 || !level.getBlockState(pos.above()).isAir()) return;

        // Motes have a scale of 0.5 to 0.9 and rise at 0.015 to 0.035 per tick.
        level.addParticle(new DustParticleOptions(MOTE, 0.5f + random.nextFloat() * 0.4f),
                pos.getX() + random.nextDouble(), pos.getY() + 0.92, pos.getZ() + random.nextDouble(),
                0.0, 0.015 + random.nextDouble() * 0.02, 0.0
        );
    }
}
