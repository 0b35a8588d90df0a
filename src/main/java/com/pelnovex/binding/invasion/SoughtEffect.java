/*
 * Registers a neutral mob effect named "sought" in the mod's deferred effect register when this
 * class loads, and overrides the cure hook so that the effect adds no cures of its own.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.registry.ModEffects;

import java.util.Set;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Sought effect. Nothing cures it.
 */
public class SoughtEffect extends MobEffect {
    public static final DeferredHolder<MobEffect, MobEffect> EFFECT = ModEffects.EFFECTS.register("sought", SoughtEffect::new);

    public SoughtEffect() {
        // The second argument is the effect's colour as a packed RGB value.
        super(MobEffectCategory.NEUTRAL, 0xB9A4E8);
    }

    /**
     * The empty body leaves the cure set as it is, so no cure is added for this effect.
     */
    @Override
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effectInstance) { }

    /// loads the class so that EFFECT is registered
    static void init() {

    }
}
