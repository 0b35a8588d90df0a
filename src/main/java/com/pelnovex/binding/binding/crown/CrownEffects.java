/*
 * Registers eight mob effects with the ModEffects.EFFECTS deferred register: four in the
 * beneficial category and four in the harmful one, each a BindingMobEffect built from a category
 * and a packed colour. Each holder is a static field, so its entry is registered when the class
 * first loads. init() exists only to force that load, so it has to run early in mod setup, before
 * the registries are built. After that, other code reads an effect through the holder's get().
 */
package com.pelnovex.binding.binding.crown;

import com.pelnovex.binding.effect.BindingMobEffect;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The eight Crowned effects — four gifts and four curses, each a vanilla {@link MobEffect}. */
public final class CrownEffects {
    /**
     * Not instantiable; the class only carries the static holders.
     */
    private CrownEffects() {}

    /**
     * Short aliases that keep the registration lines below aligned.
     */
    private static final MobEffectCategory GOOD = MobEffectCategory.BENEFICIAL;
    private static final MobEffectCategory BAD  = MobEffectCategory.HARMFUL;

    //  Gifts.
    public static final DeferredHolder<MobEffect, MobEffect> STILLNESS = ModEffects.EFFECTS.register("stillness",
            () -> new BindingMobEffect(GOOD, 0xE8D9A0));
    /**
     * register stores only the supplier; the BindingMobEffect is created when the registry is
     * populated, so calling get() earlier fails.
     */
    public static final DeferredHolder<MobEffect, MobEffect> MIREGUARD = ModEffects.EFFECTS.register("mireguard",
            () -> new BindingMobEffect(GOOD, 0x3FB39A));
    public static final DeferredHolder<MobEffect, MobEffect> ONE_HEART = ModEffects.EFFECTS.register("one_heart",
            () -> new BindingMobEffect(GOOD, 0xE0485A));
    public static final DeferredHolder<MobEffect, MobEffect> UNFADING  = ModEffects.EFFECTS.register("unfading",
            () -> new BindingMobEffect(GOOD, 0xFFE9A8));

    //  Curses.
    public static final DeferredHolder<MobEffect, MobEffect> OUT_OF_TIME = ModEffects.EFFECTS.register("out_of_time",
            () -> new BindingMobEffect(BAD, 0x9A8AD0));
    public static final DeferredHolder<MobEffect, MobEffect> MIRELUNG    = ModEffects.EFFECTS.register("mirelung",
            () -> new BindingMobEffect(BAD, 0x2F5E57));
    public static final DeferredHolder<MobEffect, MobEffect> RAW_NERVES  = ModEffects.EFFECTS.register("raw_nerves",
            () -> new BindingMobEffect(BAD, 0xC2263A));
    public static final DeferredHolder<MobEffect, MobEffect> FORSAKEN    = ModEffects.EFFECTS.register("forsaken",
            () -> new BindingMobEffect(BAD, 0x6E6450));

    /** Touch the class so the static holders register. */
    public static void init() {
        // class-load registers the entries via DeferredRegister
    }
}
