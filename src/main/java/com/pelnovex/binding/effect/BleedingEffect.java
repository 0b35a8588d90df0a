package com.pelnovex.binding.effect;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Bleeding: a cosmetic curse. The bearer drips blood from its body for as long as it lasts, more
 * often at higher amplifiers; it does no harm of its own.
 */
public class BleedingEffect extends BindingMobEffect {

    public BleedingEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /** Every 8 ticks at amplifier 0, every 4 at 1 and every 2 from 2 up. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        int every = Math.max(2, 8 >> Math.max(0, amplifier));
        return duration % every == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level() instanceof ServerLevel level && !entity.isInvisible()) {
            level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(),
                    2 + amplifier, entity.getBbWidth() * 0.3, entity.getBbHeight() * 0.2, entity.getBbWidth() * 0.3, 0.0);
        }
        return true;
    }
}
