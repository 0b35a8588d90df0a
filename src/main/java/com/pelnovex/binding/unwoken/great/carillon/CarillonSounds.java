/*
 * Declares the Carillon's sound events as deferred holders through the mod's shared registration
 * helper. Nothing here plays a sound. A holder's value only exists once the sound registry has
 * been filled, so reading it earlier fails.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The sound events of the Carillon, its thrown bells, its tolls and its clapper. Each field
 * registers when this class initializes, which init() triggers; the name is the path of the sound
 * event's id.
 */
public final class CarillonSounds {

    private CarillonSounds() {}

    /**
     * Field initializers run in textual order on first initialization, so all of these reach the
     * helper in one pass. Renaming a string changes the event id that any sound definitions must
     * match.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLS = ModSounds.register("carillon.bells");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_BREAK = ModSounds.register("carillon.bell_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_FALL = ModSounds.register("carillon.bell_fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_LAND = ModSounds.register("carillon.bell_land");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_STRUCK = ModSounds.register("carillon.bell_struck");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_THROW = ModSounds.register("carillon.bell_throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROKEN = ModSounds.register("carillon.broken");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLAPPER = ModSounds.register("carillon.clapper");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRACK = ModSounds.register("carillon.crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("carillon.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> FADE = ModSounds.register("carillon.fade");
    public static final DeferredHolder<SoundEvent, SoundEvent> GREAT_TOLL = ModSounds.register("carillon.great_toll");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("carillon.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MURMUR = ModSounds.register("carillon.murmur");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROUSE = ModSounds.register("carillon.rouse");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAKE = ModSounds.register("carillon.shake");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAMP = ModSounds.register("carillon.stamp");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAMP_TELL = ModSounds.register("carillon.stamp_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> START = ModSounds.register("carillon.start");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = ModSounds.register("carillon.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWAT = ModSounds.register("carillon.swat");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOLL = ModSounds.register("carillon.toll");
    /**
     * TOLL_TELL and STAMP_TELL are separate events from TOLL and STAMP, so each can be given its
     * own sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TOLL_TELL = ModSounds.register("carillon.toll_tell");

    /** Loads the class, so the sounds above are registered. */
    static void init() {}
}
