/*
 * Registers the PINNED and NEEDLED mob effects through the mod's effect register and holds the
 * dust particle both of them spawn. Referencing the class, as init does, runs the static
 * registrations. PINNED pairs attribute modifiers with a periodic tick that clears horizontal
 * motion, while NEEDLED's tick rate depends on its amplifier.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Vector3f;

/** The Sleepless' two effects. PINNED roots the entity in place: no walking, no jumping, no
 *  horizontal drift. NEEDLED deals one point of damage at intervals that shorten with the amplifier. */
public final class SleeplessEffects {
    private SleeplessEffects() {}

    public static final DeferredHolder<MobEffect, MobEffect> PINNED = ModEffects.EFFECTS.register("pinned", PinnedEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> NEEDLED = ModEffects.EFFECTS.register("needled", NeedledEffect::new);

    /** Pale glint for the effect ticks. */
    static final net.minecraft.core.particles.DustParticleOptions GLINT =
            new net.minecraft.core.particles.DustParticleOptions(new Vector3f(0.78F, 0.8F, 0.84F), 0.6F);

    /**
     * The empty body is enough: calling any static method initialises the class, which runs the
     * two register calls above.
     */
    static void init() {
        // loads the class so the effects are registered
    }

    private static final class PinnedEffect extends MobEffect {
        PinnedEffect() {
            super(MobEffectCategory.HARMFUL, 0x8C9096);
            // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by (1 - 1) = 0, so
            // movement speed and jump strength fall to zero whatever the amplifier.
            addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.fromNamespaceAndPath("binding", "pinned"), -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.JUMP_STRENGTH, ResourceLocation.fromNamespaceAndPath("binding", "pinned.jump"), -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // The tick runs on every fourth remaining-duration tick, so horizontal motion is
            // cleared five times a second rather than every tick.
            return duration % 4 == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
                if (entity instanceof Mob mob) {
                    // Clears any path the mob is currently following.
                    mob.getNavigation().stop();
                }
                // horizontal motion is cancelled, vertical motion is kept
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.0, 1.0, 0.0));
                level.sendParticles(GLINT, entity.getX(), entity.getY() + 0.1, entity.getZ(),
                        2, 0.2, 0.05, 0.2, 0.0);
            }
            // Returning true keeps the effect active after the tick.
            return true;
        }
    }

    private static final class NeedledEffect extends MobEffect {
        NeedledEffect() {
            super(MobEffectCategory.HARMFUL, 0xB4B8BE);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Amplifier 0 (or negative) hurts every 40 ticks, 1 every 30, and 2 and above every
            // 20; with 1.0 damage that is 0.5, about 0.67 and 1 point per second.
            int every = amplifier <= 0 ? 40 : amplifier == 1 ? 30 : 20;
            return duration % every == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
                entity.hurt(OldOneDamage.source(level, SleeplessHarm.NEEDLED, null), 1.0F);
                // Particle spread scales with the bounding box and is centred at 60% of the
                // entity's height.
                level.sendParticles(GLINT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(),
                        3, entity.getBbWidth() * 0.4, entity.getBbHeight() * 0.25, entity.getBbWidth() * 0.4, 0.0);
            }
            return true;
        }
    }
}
