package com.pelnovex.binding.effect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Uplift curse: the bearer is lifted off the ground and carried upward for as long as it
 * lasts, a little faster at each amplifier, and falls when it ends.
 */
public class UpliftCurseEffect extends BindingMobEffect {

    /** Upward speed per amplifier step, in blocks a tick. */
    private static final double RISE = 0.06;

    public UpliftCurseEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // A flying player is left alone, as are spectators.
        if (entity.isSpectator() || (entity instanceof Player player && player.getAbilities().flying)) return true;
        double target = RISE * (amplifier + 1);
        Vec3 motion = entity.getDeltaMovement();
        // Eases the vertical speed a fifth of the way toward the rise each tick, and bears the
        // gravity that the move after this tick takes off, so the bearer really rises.
        entity.setDeltaMovement(motion.x, motion.y + (target - motion.y) * 0.2 + entity.getGravity(), motion.z);
        entity.resetFallDistance();
        entity.hasImpulse = true;
        return true;
    }
}
