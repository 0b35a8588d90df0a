/*
 * Registers the gate's thirteen sound events through ModSounds, each under an id beginning with
 * "gate.". Loading the class runs every registration at once, and GateSetup.init triggers that
 * load through the empty init here. Other code then plays a sound by calling get() on the holder
 * it needs.
 */
package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The gate's sound events. */
public final class GateSounds {

    /**
     * Never instantiated; the class only holds the sound handles.
     */
    private GateSounds() {
    }

    /** The keyhole's hum. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KEYHOLE_HUM = ModSounds.register("gate.keyhole_hum");

    /**
     * Each id is the field name in lower case behind the "gate." prefix, for example DILATE is
     * registered as "gate.dilate".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DILATE = ModSounds.register("gate.dilate");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUAKE = ModSounds.register("gate.quake");
    public static final DeferredHolder<SoundEvent, SoundEvent> RISE = ModSounds.register("gate.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAND = ModSounds.register("gate.land");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRIVE = ModSounds.register("gate.arrive");
    public static final DeferredHolder<SoundEvent, SoundEvent> INLAY = ModSounds.register("gate.inlay");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORE_SINK = ModSounds.register("gate.core_sink");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWOOP = ModSounds.register("gate.swoop");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACH = ModSounds.register("gate.reach");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRUMBLE = ModSounds.register("gate.crumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIGHT_DIES = ModSounds.register("gate.light_dies");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_OUT = ModSounds.register("gate.cast_out");

    /** Class-loading this is what registers - called from {@code GateSetup.init}. */
    static void init() {
    }
}
