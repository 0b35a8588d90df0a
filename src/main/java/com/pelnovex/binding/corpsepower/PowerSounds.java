package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sound events used by the corpse powers. */
public final class PowerSounds {
    /**
     * Holder of static fields only; never instantiated.
     */
    private PowerSounds() {
    }

    /**
     * Each field registers its sound when the class loads. get() works only once the registry has
     * been filled.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> READY = ModSounds.register("power.ready");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIZZLE = ModSounds.register("power.fizzle");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRAIN = ModSounds.register("power.strain");
    public static final DeferredHolder<SoundEvent, SoundEvent> ECHO = ModSounds.register("power.echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUSH = ModSounds.register("power.hush");
    public static final DeferredHolder<SoundEvent, SoundEvent> WEB = ModSounds.register("power.web");
    /** A web projectile hitting an entity or a block. */
    public static final DeferredHolder<SoundEvent, SoundEvent> WEB_HIT = ModSounds.register("power.web_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNSEEN = ModSounds.register("power.unseen");

    /** Loads the class so the sounds above get registered. */
    static void init() {
    }
}
