package com.pelnovex.binding.summon;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sounds of the summoning system. */
public final class SummonSounds {

    private SummonSounds() {
    }

    /** A page turning. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PAGE = ModSounds.register("summon.page");

    /** A rite's call. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CALL = ModSounds.register("summon.call");

    /** A rite's answer. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ANSWER = ModSounds.register("summon.answer");

    /** Candles kindling. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KINDLE = ModSounds.register("summon.kindle");

    /** A waking. */
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = ModSounds.register("summon.wake");

    /**
     * Empty on purpose. Calling it loads the class so every sound above is registered.
     */
    static void init() {
    }
}
