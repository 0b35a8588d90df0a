/*
 * Registers the "stopped" mob effect into the mod's effect register and defines the gold dust
 * particle also used by the Vigil's gateway. The effect removes all movement and jump strength
 * through attribute modifiers for as long as it lasts. Every fourth tick on the server it also
 * stops mob navigation, cancels horizontal velocity and puffs gold dust at the target's feet.
 */
package com.pelnovex.binding.cult.great.vigil;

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

public final class VigilEffects {
    private VigilEffects() {}

    // Holds its target in place: no walking, no jumping.
    public static final DeferredHolder<MobEffect, MobEffect> STOPPED =
        ModEffects.EFFECTS.register("stopped", StoppedEffect::new);

    /**
     * This is empty, but calling it loads the class, which runs the static register call above.
     */
    static void init() {}

    /**
     * The colour is an RGB triple in 0..1, and 0.7 is the particle scale.
     */
    static final DustParticleOptions GOLD =
        new DustParticleOptions(new Vector3f(0.86F, 0.70F, 0.32F), 0.7F);

    private static final class StoppedEffect extends MobEffect {
        StoppedEffect() {
            // HARMFUL marks it as a negative effect, and 0xD1AB52 is its colour.
            super(MobEffectCategory.HARMFUL, 0xD1AB52);
            // ADD_MULTIPLIED_TOTAL with -1 zeroes movement speed regardless of what else is on
            // the target. Jump strength goes to zero the same way.
            addAttributeModifier(Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("binding", "stopped"), -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.JUMP_STRENGTH,
                ResourceLocation.fromNamespaceAndPath("binding", "stopped.jump"), -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // The tick body runs only when the remaining duration is a multiple of 4, so four
            // ticks apart.
            return duration % 4 == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // On the client nothing is done besides keeping the effect.
            if (entity.level() instanceof ServerLevel level) {
                // Mobs also drop whatever path they were following.
                if (entity instanceof Mob mob) {
                    mob.getNavigation().stop();
                }
                // Horizontal velocity is zeroed but vertical velocity is kept, so a stopped target
                // still falls.
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(0, 1, 0));
                level.sendParticles(GOLD,
                    entity.getX(), entity.getY() + 0.15, entity.getZ(), 2, 0.3, 0.05, 0.3, 0.0);
            }
            // Returning true keeps the effect active, because returning false would remove it.
            return true;
        }
    }
}
