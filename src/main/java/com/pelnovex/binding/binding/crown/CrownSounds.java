package com.pelnovex.binding.binding.crown;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sounds of the Crown. */
public final class CrownSounds {
    /**
     * Holder fields only; never instantiated.
     */
    private CrownSounds() {}

    /**
     * Ids go unchanged to ModSounds.register, so each must stay unique among the mod's sounds;
     * callers reach them only through these holders.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> REVEAL = ModSounds.register("crown.reveal");
    /** Played when the Crown wakes. */
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = ModSounds.register("crown.wake");
    public static final DeferredHolder<SoundEvent, SoundEvent> BIND = ModSounds.register("crown.bind");
    /** Played when a creature is held in stillness. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STILL = ModSounds.register("crown.still");
    /** Played when a held creature is let go. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STILL_RELEASE = ModSounds.register("crown.still_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> GASP = ModSounds.register("crown.gasp");
    public static final DeferredHolder<SoundEvent, SoundEvent> NERVE = ModSounds.register("crown.nerve");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORSAKEN = ModSounds.register("crown.forsaken");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREAK = ModSounds.register("crown.break");

    /** Touch the class so the static holders register. */
    public static void init() {
        // class-load registers the entries via DeferredRegister
    }
}
