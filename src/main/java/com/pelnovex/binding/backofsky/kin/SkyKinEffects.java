/*
 * Registers the Wakeful mob effect, a beneficial effect that no cure can clear early.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.registry.ModEffects;

import java.util.Set;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class SkyKinEffects {
    private SkyKinEffects() {}

    /**
     * Registered by name with a constructor reference, so the effect is built only when the effect
     * register fires.
     */
    public static final DeferredHolder<MobEffect, MobEffect> WAKEFUL =
            ModEffects.EFFECTS.register("wakeful", Wakeful::new);

    /**
     * Called only to force class loading, so WAKEFUL is registered in time.
     */
    static void init() {}

    private static final class Wakeful extends MobEffect {
        Wakeful() {
            // Listed as beneficial; the int is the effect's colour.
            super(MobEffectCategory.BENEFICIAL, 0xE6D9A8);
        }

        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effectInstance) {
            // no cures: nothing (milk included) removes this effect early
        }
    }
}
