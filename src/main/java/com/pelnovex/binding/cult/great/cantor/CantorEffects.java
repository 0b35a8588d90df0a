/*
 * Registers two harmful mob effects through the shared effect register and defines what each does.
 * HELD_UNDER takes movement speed and jump strength to zero through attribute modifiers. On every
 * fourth tick on the server, it also stops mob pathing, cancels horizontal motion and shows splash
 * particles. BREATHLESS deals CHOKE drowning damage once every twenty ticks, with bubble
 * particles. Calling init loads this class, which fills both holders.
 */
package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Cantor's effects.
 */
public final class CantorEffects {

    private CantorEffects() {
    }

    /**
     * Held for the song: movement and jump taken to nothing, horizontal motion stopped.
     */
    public static final DeferredHolder<MobEffect, MobEffect> HELD_UNDER =
            ModEffects.EFFECTS.register("held_under", HeldEffect::new);

    /** Drowning damage every second while it lasts. */
    public static final DeferredHolder<MobEffect, MobEffect> BREATHLESS =
            ModEffects.EFFECTS.register("breathless", BreathlessEffect::new);

    /**
     * Has no body; calling it loads the class, which runs the static register calls above.
     */
    static void init() {
    }

    /** Drowning damage dealt each second by BREATHLESS: one heart. */
    static final float CHOKE = 2.0F;

    private static final class HeldEffect extends MobEffect {
        HeldEffect() {
            super(MobEffectCategory.HARMFUL, 0x2B6F66);
            // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by 1 + (-1) = 0, so a
            // speed of 0.1 becomes 0 whatever other modifiers add.
            addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.fromNamespaceAndPath("binding", "held_under"),
                    -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.JUMP_STRENGTH,
                    ResourceLocation.fromNamespaceAndPath("binding", "held_under.jump"),
                    -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Fires when the remaining duration is a multiple of 4, so the hold is applied every
            // fourth tick and not on each tick.
            return duration % 4 == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.level() instanceof ServerLevel level) {
                // Stops any path a mob is following, so its navigation does not keep driving it
                // forward.
                if (entity instanceof Mob mob) mob.getNavigation().stop();
                // hold them in place: zero out horizontal motion, keep the vertical
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(0, 1, 0));
                level.sendParticles(ParticleTypes.SPLASH,
                        entity.getX(), entity.getY() + 0.15, entity.getZ(), 3, 0.3, 0.05, 0.3, 0);
            }
            // Returning true keeps the effect running.
            return true;
        }
    }

    private static final class BreathlessEffect extends MobEffect {
        BreathlessEffect() {
            super(MobEffectCategory.HARMFUL, 0x1D4F57);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Fires when the remaining duration leaves 1 over 20; counting down from 60 that is at
            // 41, 21 and 1, three hits of CHOKE for 6 health.
            return duration % 20 == 1;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Damage and particles only run on the server level; on a client this tick does
            // nothing.
            if (entity.level() instanceof ServerLevel level) {
                entity.hurt(entity.damageSources().drown(), CHOKE);
                level.sendParticles(ParticleTypes.BUBBLE, entity.getX(), entity.getEyeY() - 0.1,
                        entity.getZ(), 6, 0.15, 0.1, 0.15, 0.02);
            }
            return true;
        }
    }
}
