/*
 * Declares the thrall's seven sound events, each a deferred holder made by the mod's shared sound
 * helper under a "thrall."-prefixed name. The fields are set when the class first loads, so
 * ThrallSetup.init calls init only to trigger that load before registration.
 */
package com.pelnovex.binding.thrall;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The thrall's sound events. */
public final class ThrallSounds {
    private ThrallSounds() {}

    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = ModSounds.register("thrall.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("thrall.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("thrall.death");

    public static final DeferredHolder<SoundEvent, SoundEvent> OBEY = ModSounds.register("thrall.obey");

    public static final DeferredHolder<SoundEvent, SoundEvent> BRAIN = ModSounds.register("thrall.brain");

    public static final DeferredHolder<SoundEvent, SoundEvent> SELECT = ModSounds.register("thrall.select");

    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE = ModSounds.register("thrall.collapse");

    /**
     * An empty body is enough, since calling any static method makes the JVM initialise the class
     * first.
     */
    static void init() {} // Loading the class registers the entries.
}
