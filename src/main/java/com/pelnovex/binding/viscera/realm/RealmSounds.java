/*
 * Declares the Viscera's sound events. Each one is a holder returned by `ModSounds.register` for a
 * name under "viscera.realm.". The empty `init` exists so callers can force this class to load,
 * which runs every static registration above.
 */
package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The dimension's sound events. */
public final class RealmSounds {
    private RealmSounds() {}

    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT =
            ModSounds.register("viscera.realm.ambient");

    public static final DeferredHolder<SoundEvent, SoundEvent> ADDITIONS =
            ModSounds.register("viscera.realm.additions");

    public static final DeferredHolder<SoundEvent, SoundEvent> MOOD =
            ModSounds.register("viscera.realm.mood");

    public static final DeferredHolder<SoundEvent, SoundEvent> PIT_BREATH =
            ModSounds.register("viscera.realm.pit_breath");

    public static final DeferredHolder<SoundEvent, SoundEvent> PIT_GURGLE =
            ModSounds.register("viscera.realm.pit_gurgle");

    /** The wet swallow — played when something is taken into the Viscera. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SWALLOW =
            ModSounds.register("viscera.realm.swallow");

    /**
     * The body is empty on purpose. Calling it loads the class and so triggers the field
     * initializers that register each sound.
     */
    public static void init() {}
}
