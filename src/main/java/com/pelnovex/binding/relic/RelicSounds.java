/*
 * Declares the relic sound events as holders from ModSounds.register, each named under relic.*.
 * The holders are created during class initialisation, which RelicSetup triggers through the empty
 * init method.
 */
package com.pelnovex.binding.relic;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The relic system's sound events.
 */
public final class RelicSounds {
    private RelicSounds() {}

    /**
     * Each value is a DeferredHolder, so the SoundEvent is fetched with get() when a sound plays,
     * as the fang's step does, not while this class loads.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BIND = ModSounds.register("relic.bind");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEVER = ModSounds.register("relic.sever");
    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE = ModSounds.register("relic.gaze");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIGHTEN = ModSounds.register("relic.tighten");
    public static final DeferredHolder<SoundEvent, SoundEvent> SAVE = ModSounds.register("relic.save");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASH = ModSounds.register("relic.lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOVER = ModSounds.register("relic.hover");
    /** Played at both ends of the fang's step. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = ModSounds.register("relic.step");

    static void init() {} // force <clinit>
}
