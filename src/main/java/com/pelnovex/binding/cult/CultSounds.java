/*
 * Registers the cults' sound events through ModSounds as static final holders, so each
 * registration runs once, when the class first initializes. Each of the watchful, drowned and
 * flesh-wed cults gets four cues: chant, hurt, death and cast. Five spell cues follow that belong
 * to no single cult. init exists only to trigger that class initialization at the right moment.
 */
package com.pelnovex.binding.cult;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The cults' sounds: each cult's chant, hurt, death and cast cues, plus the few
 * spell cues shared by all.
 */
public final class CultSounds {

    private CultSounds() {}

    /**
     * Keys follow the pattern cult.<cult>.<cue>. A DeferredHolder yields its SoundEvent only once
     * the sound registry has been filled, so get() on these must wait until after registration.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHFUL_CHANT =
            ModSounds.register("cult.watchful.chant");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHFUL_HURT =
            ModSounds.register("cult.watchful.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHFUL_DEATH =
            ModSounds.register("cult.watchful.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATCHFUL_CAST =
            ModSounds.register("cult.watchful.cast");

    public static final DeferredHolder<SoundEvent, SoundEvent> DROWNED_CHANT =
            ModSounds.register("cult.drowned.chant");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWNED_HURT =
            ModSounds.register("cult.drowned.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWNED_DEATH =
            ModSounds.register("cult.drowned.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWNED_CAST =
            ModSounds.register("cult.drowned.cast");

    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_WED_CHANT =
            ModSounds.register("cult.flesh_wed.chant");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_WED_HURT =
            ModSounds.register("cult.flesh_wed.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_WED_DEATH =
            ModSounds.register("cult.flesh_wed.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_WED_CAST =
            ModSounds.register("cult.flesh_wed.cast");

    /**
     * These keys have no cult segment, so every cult plays the same sound for gaze, flay, hex,
     * gulp and mend.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE = ModSounds.register("cult.gaze");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAY = ModSounds.register("cult.flay");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEX = ModSounds.register("cult.hex");
    public static final DeferredHolder<SoundEvent, SoundEvent> GULP = ModSounds.register("cult.gulp");
    public static final DeferredHolder<SoundEvent, SoundEvent> MEND = ModSounds.register("cult.mend");

    /**
     * Calling this method forces the class to load, which creates every holder above.
     */
    static void init() {
    }
}
