/*
 * Declares the sound events for the Hound and the Dark Young. Each is a DeferredHolder returned by
 * ModSounds.register under a name prefixed with "outer.". Static initialisers run in declaration
 * order, so the holders are created in the order listed, and only once something first uses this
 * class.
 */
package com.pelnovex.binding.outer;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound events for the Hound and the Dark Young.
 */
public final class OuterSounds {

    private OuterSounds() {
    }

    /**
     * A DeferredHolder yields its SoundEvent only after the registry entry exists, so calling get
     * on it too early fails.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_AMBIENT = ModSounds.register("outer.hound_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_HURT = ModSounds.register("outer.hound_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_DEATH = ModSounds.register("outer.hound_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_BITE = ModSounds.register("outer.hound_bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_EMERGE = ModSounds.register("outer.hound_emerge");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_ANGLE_STEP = ModSounds.register("outer.hound_angle_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_CLICK = ModSounds.register("outer.hound_click");

    /**
     * The Dark Young's sounds use the same scheme under the young_ prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_AMBIENT = ModSounds.register("outer.young_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_ROAR = ModSounds.register("outer.young_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_TRAMPLE = ModSounds.register("outer.young_trample");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_SEIZE = ModSounds.register("outer.young_seize");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_CHEW = ModSounds.register("outer.young_chew");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_SPIT = ModSounds.register("outer.young_spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_HURT = ModSounds.register("outer.young_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_DEATH = ModSounds.register("outer.young_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_STEP = ModSounds.register("outer.young_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> YOUNG_EMERGE = ModSounds.register("outer.young_emerge");

    /**
     * The empty body is deliberate: calling it from OuterSetup.init loads this class and so runs
     * every register call above at that moment.
     */
    static void init() {
    }
}
