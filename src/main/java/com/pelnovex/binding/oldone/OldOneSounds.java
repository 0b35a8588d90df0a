/*
 * Declares the sound events for forging the key and for the Gatekeeper's fight. Each is a static
 * holder returned by ModSounds.register for a dotted name. The holders are created when the class
 * is first loaded, and that is why the empty init exists: OldOneSetup.init calls it so that every
 * field here is created during setup.
 */
package com.pelnovex.binding.oldone;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound events for the Old Ones: the key forging and the Gatekeeper's fight.
 */
public final class OldOneSounds {

    /**
     * The class only holds static fields, so it is never instantiated.
     */
    private OldOneSounds() {
    }

    /**
     * The string becomes part of the registered sound id. Renaming it changes the id, and anything
     * that refers to the old id no longer matches.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KEY_FORGE = ModSounds.register("oldone.key_forge");

    /**
     * Every Gatekeeper sound shares the oldone.gatekeeper prefix, which keeps those ids apart from
     * oldone.key_forge.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_KEY_TURN = ModSounds.register("oldone.gatekeeper.key_turn");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_GATE_OPEN = ModSounds.register("oldone.gatekeeper.gate_open");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_AMBIENT = ModSounds.register("oldone.gatekeeper.ambient");

    /**
     * The charge-up and the gaze are separate events, so each can be played on its own.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_GAZE_CHARGE = ModSounds.register("oldone.gatekeeper.gaze_charge");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_GAZE = ModSounds.register("oldone.gatekeeper.gaze");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_GLOBE_LOOSE = ModSounds.register("oldone.gatekeeper.globe_loose");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_GLOBE_BURST = ModSounds.register("oldone.gatekeeper.globe_burst");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_GLOBE_POP = ModSounds.register("oldone.gatekeeper.globe_pop");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_SNARE = ModSounds.register("oldone.gatekeeper.snare");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_SNARE_THROW = ModSounds.register("oldone.gatekeeper.snare_throw");

    /**
     * REWIND_TICK and REWIND are also two separate ids, so they can be played separately.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_REWIND_TICK = ModSounds.register("oldone.gatekeeper.rewind_tick");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_REWIND = ModSounds.register("oldone.gatekeeper.rewind");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_PHASE = ModSounds.register("oldone.gatekeeper.phase");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_PULL = ModSounds.register("oldone.gatekeeper.pull");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_SWAP = ModSounds.register("oldone.gatekeeper.swap");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_HURT = ModSounds.register("oldone.gatekeeper.hurt");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_CLOSE = ModSounds.register("oldone.gatekeeper.close");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_WITHDRAW = ModSounds.register("oldone.gatekeeper.withdraw");

    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_CATCH = ModSounds.register("oldone.gatekeeper.catch");

    /**
     * Music is registered the same way as every other sound here.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> YOG_MUSIC = ModSounds.register("oldone.gatekeeper.music");

    /** Loads the class so the sounds above are registered. */
    static void init() {
    }
}
