/*
 * Declares the sound events of the Dreamer and the Mire, each registered through
 * ModSounds.register under a string id and kept in a static final holder. Java runs these
 * initializers in declaration order the first time the class loads, so calling the empty init() or
 * touching any field registers the whole set. Callers keep the holders and call get() when they
 * play a sound, as Drowning does with DROWNING and ARRIVE. The ids use the "dreamer." prefix
 * except the Mire block, which uses "mire.", and the field names leave the prefix out.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Every sound The Dreamer and the Mire make. */
public final class DreamerSounds {
    /**
     * No instances are made, since every member is static.
     */
    private DreamerSounds() {
    }

    /**
     * Drowning plays this when it takes a player, always at pitch 1. The volume is 2 when a
     * heart-bearer opens a natural well or a hall opens at the player's own position. It is 1.2
     * when the player follows into an existing open pool.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWNING = ModSounds.register("dreamer.drowning");

    /**
     * Played at volume 1.5 at the hall's arrival point when a sinking player is dropped into the
     * hall.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRIVE = ModSounds.register("dreamer.arrive");

    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = ModSounds.register("dreamer.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIP = ModSounds.register("dreamer.drip");

    public static final DeferredHolder<SoundEvent, SoundEvent> EYES_ROLL = ModSounds.register("dreamer.eyes_roll");

    /**
     * The field name and the id differ here: the event's id is "dreamer.hand_rise", so anything
     * that looks the sound up by id needs that name, not arm_rise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARM_RISE = ModSounds.register("dreamer.hand_rise");

    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM = ModSounds.register("dreamer.slam");

    public static final DeferredHolder<SoundEvent, SoundEvent> WAVE = ModSounds.register("dreamer.wave");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEP_DRAW = ModSounds.register("dreamer.sweep_draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEP = ModSounds.register("dreamer.sweep");

    public static final DeferredHolder<SoundEvent, SoundEvent> LULLABY = ModSounds.register("dreamer.lullaby");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEARD = ModSounds.register("dreamer.heard");

    public static final DeferredHolder<SoundEvent, SoundEvent> GRASP_OPEN = ModSounds.register("dreamer.grasp_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRASP = ModSounds.register("dreamer.grasp");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLING = ModSounds.register("dreamer.fling");

    public static final DeferredHolder<SoundEvent, SoundEvent> CORD_HUM = ModSounds.register("dreamer.cord_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORD_SNAP = ModSounds.register("dreamer.cord_snap");

    public static final DeferredHolder<SoundEvent, SoundEvent> GROAN = ModSounds.register("dreamer.groan");
    public static final DeferredHolder<SoundEvent, SoundEvent> STIR = ModSounds.register("dreamer.stir");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYE_OPEN = ModSounds.register("dreamer.eye_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOOD = ModSounds.register("dreamer.flood");

    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = ModSounds.register("dreamer.wake");

    public static final DeferredHolder<SoundEvent, SoundEvent> DREAMED_RISE = ModSounds.register("dreamer.dreamed_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> DREAMED_HURT = ModSounds.register("dreamer.dreamed_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DREAMED_DEATH = ModSounds.register("dreamer.dreamed_death");

    public static final DeferredHolder<SoundEvent, SoundEvent> LUCID = ModSounds.register("dreamer.lucid");

    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("dreamer.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLEEP = ModSounds.register("dreamer.sleep");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWNED_OUT = ModSounds.register("dreamer.drowned_out");
    public static final DeferredHolder<SoundEvent, SoundEvent> WITHDRAW = ModSounds.register("dreamer.withdraw");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHELL = ModSounds.register("dreamer.shell");
    public static final DeferredHolder<SoundEvent, SoundEvent> BUBBLES_UP = ModSounds.register("dreamer.bubbles_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> LISTEN = ModSounds.register("dreamer.listen");

    // --- the Mire's ---

    public static final DeferredHolder<SoundEvent, SoundEvent> THUD = ModSounds.register("mire.thud");
    /**
     * From THUD through PAIN the ids carry the "mire." prefix instead of "dreamer.", and the field
     * names carry neither.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EYE_SHUT = ModSounds.register("mire.eye_shut");
    public static final DeferredHolder<SoundEvent, SoundEvent> LESSER_OPEN = ModSounds.register("mire.lesser_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> LESSER_RECOIL = ModSounds.register("mire.lesser_recoil");
    public static final DeferredHolder<SoundEvent, SoundEvent> LESSER_RISE = ModSounds.register("mire.lesser_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> PAIN = ModSounds.register("mire.pain");

    // --- music ---

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC = ModSounds.register("dreamer.music");

    /** Loads the class, and with it the sound events. */
    static void init() {
    }
}
