/*
 * Declares the sound events of the Mother, her broodlings and the Womb as static holders, each
 * created by ModSounds.register from a dotted key when the class is first initialized. Other code
 * reads an event with get(), as Mothers does when players pass through a wound and land in a
 * chamber. Most keys take the mother. prefix, but BILE_DRAIN, GRIEVE, HAMMER_TELL and HAMMER take
 * womb. instead. Calling the empty init method early forces the class to load and so runs every
 * registration.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound events of the Mother, her broodlings and the Womb.
 */
public final class MotherSounds {

    /**
     * Never instantiated; every member is a static holder or the empty init.
     */
    private MotherSounds() {}

    /**
     * A holder yields its SoundEvent only once the registry entry behind it exists, so read it
     * with get() only after registration has run. WOUND_ENTER below serves both directions:
     * Mothers plays it at volume 1.2, with pitch 1.0 when taking a player in and 0.8 when sending
     * one out.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WOUND_OPEN =
            ModSounds.register("mother.wound_open");
    /** Something passes through. */
    public static final DeferredHolder<SoundEvent, SoundEvent> WOUND_ENTER =
            ModSounds.register("mother.wound_enter");
    public static final DeferredHolder<SoundEvent, SoundEvent> WOUND_CLOSE =
            ModSounds.register("mother.wound_close");
    /**
     * Played by Mothers.enter at the landing point inside the Womb, volume 1.5 and pitch 1.0,
     * right after the teleport.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRIVE =
            ModSounds.register("mother.arrive");

    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT =
            ModSounds.register("mother.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT =
            ModSounds.register("mother.heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONTRACT =
            ModSounds.register("mother.contract");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYE_OPEN =
            ModSounds.register("mother.eye_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> SAG =
            ModSounds.register("mother.sag");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAUL =
            ModSounds.register("mother.haul");
    public static final DeferredHolder<SoundEvent, SoundEvent> SAC_SWELL =
            ModSounds.register("mother.sac_swell");
    public static final DeferredHolder<SoundEvent, SoundEvent> SAC_BURST =
            ModSounds.register("mother.sac_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> SAC_CUT =
            ModSounds.register("mother.sac_cut");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROODLING_AMBIENT =
            ModSounds.register("mother.broodling_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROODLING_HURT =
            ModSounds.register("mother.broodling_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROODLING_DEATH =
            ModSounds.register("mother.broodling_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROODLING_BITE =
            ModSounds.register("mother.broodling_bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> AFTERBIRTH =
            ModSounds.register("mother.afterbirth");

    public static final DeferredHolder<SoundEvent, SoundEvent> SPLAT =
            ModSounds.register("mother.splat");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMBRACE =
            ModSounds.register("mother.embrace");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABSORB =
            ModSounds.register("mother.absorb");
    public static final DeferredHolder<SoundEvent, SoundEvent> WED =
            ModSounds.register("mother.wed");

    public static final DeferredHolder<SoundEvent, SoundEvent> STRUGGLE =
            ModSounds.register("mother.struggle");
    public static final DeferredHolder<SoundEvent, SoundEvent> FREE =
            ModSounds.register("mother.free");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVULSE =
            ModSounds.register("mother.convulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> BILE_RISE =
            ModSounds.register("mother.bile_rise");
    /**
     * Keyed womb.bile_drain, under the womb. prefix though declared among mother. keys, so its
     * sound definition is looked up under that name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BILE_DRAIN =
            ModSounds.register("womb.bile_drain");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORD_CREAK =
            ModSounds.register("mother.cord_creak");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORD_SNAP =
            ModSounds.register("mother.cord_snap");

    public static final DeferredHolder<SoundEvent, SoundEvent> FALL =
            ModSounds.register("mother.fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPLIT =
            ModSounds.register("mother.split");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT =
            ModSounds.register("mother.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STILL =
            ModSounds.register("mother.still");
    public static final DeferredHolder<SoundEvent, SoundEvent> WITHDRAW =
            ModSounds.register("mother.withdraw");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROOD_SAC =
            ModSounds.register("mother.brood_sac");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC =
            ModSounds.register("mother.music");

    /**
     * This group keys under womb. rather than mother., which sets the resource id each one
     * resolves to.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIEVE =
            ModSounds.register("womb.grieve");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_TELL =
            ModSounds.register("womb.hammer_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER =
            ModSounds.register("womb.hammer");

    /**
     * Has no body; calling it only forces class initialization, which runs every register call
     * above in declaration order.
     */
    static void init() {}
}
