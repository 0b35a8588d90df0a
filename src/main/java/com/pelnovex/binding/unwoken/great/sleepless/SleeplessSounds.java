package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Every sound the Sleepless uses, registered through {@link ModSounds}.
 *
 * <p>Each names an event, not a moment in code: move one to another moment without renaming it
 * if the moment turns out to be the wrong one.
 */
public final class SleeplessSounds {

    private SleeplessSounds() {
    }

    /** It breathes. */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = ModSounds.register("sleepless.ambient");
    /** It walks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = ModSounds.register("sleepless.step");
    /** It screams. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SCREAM = ModSounds.register("sleepless.scream");

    /** Winding up the stab: the sound precedes the strike so it can be read. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STAB_TELL = ModSounds.register("sleepless.stab_tell");
    /** The stab itself. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STAB = ModSounds.register("sleepless.stab");
    /** Winding up the throw. */
    public static final DeferredHolder<SoundEvent, SoundEvent> THROW_TELL = ModSounds.register("sleepless.throw_tell");
    /** The needles leaving the hand. */
    public static final DeferredHolder<SoundEvent, SoundEvent> THROW = ModSounds.register("sleepless.throw");
    /** A needle landing. */
    public static final DeferredHolder<SoundEvent, SoundEvent> NEEDLE_HIT = ModSounds.register("sleepless.needle_hit");
    /** Pinning, and pulling. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PIN_TELL = ModSounds.register("sleepless.pin_tell");
    /**
     * PIN and PULL fall under the comment above PIN_TELL. Every field here is registered when this
     * class first loads, and init() forces that load.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PIN = ModSounds.register("sleepless.pin");
    public static final DeferredHolder<SoundEvent, SoundEvent> PULL = ModSounds.register("sleepless.pull");

    public static final DeferredHolder<SoundEvent, SoundEvent> HUSH = ModSounds.register("sleepless.hush");
    /** Stepping into a door, the door itself, and stepping back out. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIP_IN = ModSounds.register("sleepless.slip_in");
    /**
     * DOOR and SLIP_OUT fall under the comment above SLIP_IN; REEL is not covered by it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR = ModSounds.register("sleepless.door");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIP_OUT = ModSounds.register("sleepless.slip_out");
    public static final DeferredHolder<SoundEvent, SoundEvent> REEL = ModSounds.register("sleepless.reel");

    public static final DeferredHolder<SoundEvent, SoundEvent> SHRUG = ModSounds.register("sleepless.shrug");

    /** Its pain and its death. */
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("sleepless.hurt");
    /**
     * DEATH falls under the comment above HURT.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("sleepless.death");

    public static final DeferredHolder<SoundEvent, SoundEvent> VANISH = ModSounds.register("sleepless.vanish");

    /** Loads this class so its sounds are registered. */
    static void init() {
    }
}
