/*
 * Holds the sound events used by the Firstdark gear, grouped by the piece that plays them. Each
 * field is a DeferredHolder created through ModSounds.register with its key when the class first
 * loads. Calling init() forces that load, so the holders exist before anything reads them.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound events of the Firstdark gear.
 */
public final class FirstdarkSounds {

    /**
     * Only static members are used, so no instances are made.
     */
    private FirstdarkSounds() {}

    // Worn
    public static final DeferredHolder<SoundEvent, SoundEvent> EQUIP = ModSounds.register("gear.firstdark_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_STEP = ModSounds.register("gear.star_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_LANDING = ModSounds.register("gear.star_landing");

    // Slumber
    public static final DeferredHolder<SoundEvent, SoundEvent> START = ModSounds.register("gear.firstdark_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLUMBER_DROWSE = ModSounds.register("gear.slumber_drowse");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLUMBER_SLEEP = ModSounds.register("gear.slumber_sleep");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLUMBER_WAKE = ModSounds.register("gear.slumber_wake");

    // Starcaller
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_CALL = ModSounds.register("gear.star_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_FALL = ModSounds.register("gear.star_fall");

    // Levity
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVITY_LIFT = ModSounds.register("gear.levity_lift");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVITY_LAND = ModSounds.register("gear.levity_land");


    /** Loads the class so the sounds above get registered. */
    static void init() {}
}
