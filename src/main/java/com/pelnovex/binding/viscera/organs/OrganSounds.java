/*
 * Registers the Viscera's sound events through ModSounds.register, one static holder per sound.
 * The registrations are queued when the class is first loaded, which the empty init() forces.
 * Callers reach a sound through the holder's get(), and only after the registry has filled.
 */
package com.pelnovex.binding.viscera.organs;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Viscera's sounds.
 */
public final class OrganSounds {

    /**
     * Only static holders live here, so the class is never instantiated.
     */
    private OrganSounds() {
    }

    // ─── Bellows ───
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLOWS_BREATHE = ModSounds.register("viscera.organs.bellows_breathe");
    /**
     * Each string is the sound's registry path, so renaming one changes the key that resources and
     * callers must use to find it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLOWS_INHALE = ModSounds.register("viscera.organs.bellows_inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLOWS_EXHALE = ModSounds.register("viscera.organs.bellows_exhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLOWS_HURT = ModSounds.register("viscera.organs.bellows_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLOWS_DEATH = ModSounds.register("viscera.organs.bellows_death");

    // ─── Cerebrant ───
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_AMBIENT = ModSounds.register("viscera.organs.cerebrant_ambient");
    /**
     * The cerebrant's ids share the "viscera.organs." prefix with the bellows' ids, so each key
     * stays unique by the part after the prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_STEP = ModSounds.register("viscera.organs.cerebrant_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_CHARGE = ModSounds.register("viscera.organs.cerebrant_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_BOLT = ModSounds.register("viscera.organs.cerebrant_bolt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_ZAP = ModSounds.register("viscera.organs.cerebrant_zap");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_PSYCHIC = ModSounds.register("viscera.organs.cerebrant_psychic");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_WHISPER = ModSounds.register("viscera.organs.cerebrant_whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_PUPPET = ModSounds.register("viscera.organs.cerebrant_puppet");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_HURT = ModSounds.register("viscera.organs.cerebrant_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CEREBRANT_DEATH = ModSounds.register("viscera.organs.cerebrant_death");

    /** Forces class loading so the holders register. */
    static void init() {
    }
}
