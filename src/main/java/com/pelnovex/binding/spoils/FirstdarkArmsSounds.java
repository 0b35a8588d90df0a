package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Firstdark arms' sound events.
 */
public final class FirstdarkArmsSounds {

    /**
     * This class holds only holders and is never instantiated.
     */
    private FirstdarkArmsSounds() {}

    /** The Slumber splitting in two. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SLUMBER_SPLIT = ModSounds.register("gear.slumber_split");

    /** The Slumber's halves joining again. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SLUMBER_JOIN = ModSounds.register("gear.slumber_join");

    /** A Slumber slash. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SLUMBER_SLASH = ModSounds.register("gear.slumber_slash");

    /** A crescent hitting something. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SLUMBER_SLASH_HIT = ModSounds.register("gear.slumber_slash_hit");

    /** A Starcaller phase. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STARCALLER_PHASE = ModSounds.register("gear.starcaller_phase");

    /** A Starcaller brim. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STARCALLER_BRIM = ModSounds.register("gear.starcaller_brim");

    /** A comet loosed. */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMET_LOOSE = ModSounds.register("gear.comet_loose");

    /** A comet on what it hit. */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMET_IMPACT = ModSounds.register("gear.comet_impact");

    /** The Levity rising. */
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVITY_RISE = ModSounds.register("gear.levity_rise");

    /** The Levity diving. */
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVITY_DIVE = ModSounds.register("gear.levity_dive");

    /** The slam at the foot of a Levity leap. */
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVITY_SLAM = ModSounds.register("gear.levity_slam");

    /**
     * The body is empty on purpose: calling it loads the class, which creates every holder above
     * before sounds are registered.
     */
    static void init() {}
}
