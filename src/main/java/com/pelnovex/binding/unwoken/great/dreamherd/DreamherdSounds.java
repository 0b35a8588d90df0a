/*
 * Declares the sound events of the Dreamherd and its crook as static DeferredHolder fields, each
 * made by ModSounds.register with a "dreamherd." key. Registration happens when the class's static
 * initialiser runs, so nothing is registered until something touches the class. The empty init
 * exists only to force that load from DreamherdSetup.init. It has to run before the sound registry
 * fires.
 */
package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The sound events of the Dreamherd and its crook.
 */
public final class DreamherdSounds {

    private DreamherdSounds() {}

    /**
     * A holder yields its SoundEvent only after registration has run, so get() must not be called
     * earlier.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLS = ModSounds.register("dreamherd.bells");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = ModSounds.register("dreamherd.hum");

    public static final DeferredHolder<SoundEvent, SoundEvent> START = ModSounds.register("dreamherd.start");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = ModSounds.register("dreamherd.step");

    public static final DeferredHolder<SoundEvent, SoundEvent> SONG = ModSounds.register("dreamherd.song");
    public static final DeferredHolder<SoundEvent, SoundEvent> VERSE = ModSounds.register("dreamherd.verse");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOKE = ModSounds.register("dreamherd.choke");
    public static final DeferredHolder<SoundEvent, SoundEvent> RATTLE = ModSounds.register("dreamherd.rattle");

    public static final DeferredHolder<SoundEvent, SoundEvent> CAST = ModSounds.register("dreamherd.cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> CATCH = ModSounds.register("dreamherd.catch");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAUL = ModSounds.register("dreamherd.haul");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIFT = ModSounds.register("dreamherd.lift");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM = ModSounds.register("dreamherd.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEP = ModSounds.register("dreamherd.sweep");

    public static final DeferredHolder<SoundEvent, SoundEvent> SINK = ModSounds.register("dreamherd.sink");

    public static final DeferredHolder<SoundEvent, SoundEvent> CHORUS = ModSounds.register("dreamherd.chorus");

    public static final DeferredHolder<SoundEvent, SoundEvent> WOKEN = ModSounds.register("dreamherd.woken");

    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("dreamherd.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("dreamherd.death");

    /** Loads this class so the sounds above get registered. */
    static void init() {}
}
