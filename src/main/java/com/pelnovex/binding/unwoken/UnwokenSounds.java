/*
 * Holds registry holders for the Unwoken's sound events. Each holder is created by
 * ModSounds.register with an "unwoken."-prefixed name when the class is first loaded. init exists
 * only to force that load from UnwokenSetup.init, and other code reads the sounds through these
 * fields.
 */
package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Unwoken's sounds.
 */
public final class UnwokenSounds {
    /**
     * Static holders only; never instantiated.
     */
    private UnwokenSounds() {}

    /**
     * The string is the name handed to ModSounds.register, so renaming it changes the registered
     * sound id and breaks anything that looks the sound up by that name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLS = ModSounds.register("unwoken.bells");
    /** Processional murmur. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MURMUR = ModSounds.register("unwoken.murmur");

    /**
     * Static initialisers run top to bottom, so register is called in field order.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> START = ModSounds.register("unwoken.start");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("unwoken.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("unwoken.death");

    /** Cast Needle / cast Raise / cast Hex. */
    public static final DeferredHolder<SoundEvent, SoundEvent> NEEDLE = ModSounds.register("unwoken.needle");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAISE = ModSounds.register("unwoken.raise");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEX = ModSounds.register("unwoken.hex");

    /**
     * The sounds from here on are registered just like those above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MALLET =
            ModSounds.register("unwoken.mallet");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOLL = ModSounds.register("unwoken.toll");
    public static final DeferredHolder<SoundEvent, SoundEvent> GREAT_BELL =
            ModSounds.register("unwoken.great_bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> RIM_BELLS =
            ModSounds.register("unwoken.rim_bells");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIFT =
            ModSounds.register("unwoken.lift");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM =
            ModSounds.register("unwoken.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOLL_PEAL =
            ModSounds.register("unwoken.toll_peal");

    /** Loads the class so the sounds above get registered. */
    static void init() {}
}
