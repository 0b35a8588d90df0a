/*
 * Declares the Vigil's sound events as holders returned by ModSounds.register, one per id string,
 * all created as static fields when the class loads. The empty init lets setup code force that
 * loading at a chosen moment. A holder must be bound by registration before get() is called on it,
 * as VigilSpawner.comeFor does with MARK when it marks a player.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The Vigil's sound events. */
public final class VigilSounds {
    /**
     * No instances are made; the class only holds the static holders.
     */
    private VigilSounds() {}

    /**
     * Every holder here is built the same way from a string under the vigil prefix. A new sound
     * needs only another field, since loading the class runs all the initializers in the order
     * written.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCH = ModSounds.register("vigil.watch");

    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = ModSounds.register("vigil.step");

    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = ModSounds.register("vigil.wake");

    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE_TELL = ModSounds.register("vigil.gaze_tell");

    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE = ModSounds.register("vigil.gaze");

    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE_LOST = ModSounds.register("vigil.gaze_lost");

    /**
     * Played by VigilSpawner.comeFor, on the hostile channel, at the player a Vigil has come for.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MARK = ModSounds.register("vigil.mark");

    public static final DeferredHolder<SoundEvent, SoundEvent> EYE_OUT = ModSounds.register("vigil.eye_out");

    public static final DeferredHolder<SoundEvent, SoundEvent> BLIND = ModSounds.register("vigil.blind");

    public static final DeferredHolder<SoundEvent, SoundEvent> EYES_BACK = ModSounds.register("vigil.eyes_back");

    public static final DeferredHolder<SoundEvent, SoundEvent> FRAME = ModSounds.register("vigil.frame");

    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_IN = ModSounds.register("vigil.gate_in");

    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_OUT = ModSounds.register("vigil.gate_out");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_LOOSE = ModSounds.register("vigil.globe_loose");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_CIRCLE = ModSounds.register("vigil.globe_circle");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_POISE = ModSounds.register("vigil.globe_poise");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_HIT = ModSounds.register("vigil.globe_hit");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_RISE = ModSounds.register("vigil.globe_rise");

    public static final DeferredHolder<SoundEvent, SoundEvent> RING_LOCK = ModSounds.register("vigil.ring_lock");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_FALL = ModSounds.register("vigil.globe_fall");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_LAND = ModSounds.register("vigil.globe_land");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_POP = ModSounds.register("vigil.globe_pop");

    public static final DeferredHolder<SoundEvent, SoundEvent> GLOBE_GROW = ModSounds.register("vigil.globe_grow");

    public static final DeferredHolder<SoundEvent, SoundEvent> HOUR_CAST = ModSounds.register("vigil.hour_cast");

    public static final DeferredHolder<SoundEvent, SoundEvent> TICK = ModSounds.register("vigil.tick");

    public static final DeferredHolder<SoundEvent, SoundEvent> HOUR = ModSounds.register("vigil.hour");

    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("vigil.hurt");

    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("vigil.death");

    public static final DeferredHolder<SoundEvent, SoundEvent> VANISH = ModSounds.register("vigil.vanish");

    public static final DeferredHolder<SoundEvent, SoundEvent> WATCH_CHIME = ModSounds.register("vigil.watch_chime");

    /**
     * The empty body means a call here does nothing but load the class, which runs every field
     * initializer above.
     */
    static void init() {
    }
}
