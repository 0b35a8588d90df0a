/*
 * Registers ten sound events with ids under viscera.heart through ModSounds.register, and holds
 * each as a deferred handle. The registrations run when the class loads, which HeartSetup.init
 * causes by calling the empty init.
 */
package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sound events for the Great Heart and its rifts. */
public final class HeartSounds {

    private HeartSounds() {}

    /**
     * A DeferredHolder's get() only works once the sound registry has been filled, so code should
     * read these after registration, not while loading classes.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAT =
            ModSounds.register("viscera.heart.beat");

    public static final DeferredHolder<SoundEvent, SoundEvent> FAR_BEAT =
            ModSounds.register("viscera.heart.far_beat");

    public static final DeferredHolder<SoundEvent, SoundEvent> FAINT_BEAT =
            ModSounds.register("viscera.heart.faint_beat");

    public static final DeferredHolder<SoundEvent, SoundEvent> HURT =
            ModSounds.register("viscera.heart.hurt");

    public static final DeferredHolder<SoundEvent, SoundEvent> THROES =
            ModSounds.register("viscera.heart.throes");

    public static final DeferredHolder<SoundEvent, SoundEvent> BURST =
            ModSounds.register("viscera.heart.burst");

    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_OPEN =
            ModSounds.register("viscera.heart.rift_open");

    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_CLOSE =
            ModSounds.register("viscera.heart.rift_close");

    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_HUM =
            ModSounds.register("viscera.heart.rift_hum");

    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_PULL =
            ModSounds.register("viscera.heart.rift_pull");

    /**
     * Empty on purpose. The call only needs to load this class so that the static fields above are
     * created and registered.
     */
    public static void init() {}
}
