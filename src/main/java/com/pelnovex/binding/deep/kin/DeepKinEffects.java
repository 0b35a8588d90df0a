package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.effect.BindingMobEffect;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Effects of the Deep. */
public final class DeepKinEffects {
    private DeepKinEffects() {}

    /**
     * While it runs, every vibration the affected body makes is cancelled before
     * anything can hear it (see {@link DeepKinEvents#onSoundMade}).
     */
    public static final DeferredHolder<MobEffect, MobEffect> MUFFLED = ModEffects.EFFECTS.register(
            "muffled", () -> new BindingMobEffect(MobEffectCategory.BENEFICIAL, 0x8A9C92));

    /**
     * The body is empty on purpose. Calling it loads the class, so the static register above runs.
     */
    static void init() {}
}
