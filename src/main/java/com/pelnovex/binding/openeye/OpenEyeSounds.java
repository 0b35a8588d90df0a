/*
 * Declares seven sound events for the open eye, each a holder from ModSounds.register keyed under
 * the openeye prefix. OpenEyeSetup calls the empty init() because calling a static method
 * initialises the class, which runs every field's register call.
 */
package com.pelnovex.binding.openeye;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound events of the open eye.
 */
public final class OpenEyeSounds {

    /**
     * Only static members; never instantiated.
     */
    private OpenEyeSounds() {}

    public static final DeferredHolder<SoundEvent, SoundEvent> OPEN =
            ModSounds.register("openeye.open");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLOSE =
            ModSounds.register("openeye.close");

    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE =
            ModSounds.register("openeye.gaze");

    public static final DeferredHolder<SoundEvent, SoundEvent> BEAM =
            ModSounds.register("openeye.beam");

    public static final DeferredHolder<SoundEvent, SoundEvent> BEAM_HUM =
            ModSounds.register("openeye.beam_hum");

    public static final DeferredHolder<SoundEvent, SoundEvent> PULSE =
            ModSounds.register("openeye.pulse");

    public static final DeferredHolder<SoundEvent, SoundEvent> MARCH =
            ModSounds.register("openeye.march");

    /** Nothing to do: the holders register themselves when this class loads. */
    static void init() {}
}
