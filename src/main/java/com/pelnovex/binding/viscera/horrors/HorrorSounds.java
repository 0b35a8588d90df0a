/*
 * Creates the sound events used by the Amalgam and the Skinless as static deferred holders, each
 * obtained from ModSounds.register with a key string. The holders come into being when the class
 * is first loaded, which the empty init forces from HorrorsSetup.init. Code that plays a sound
 * refers to one of these fields and calls get on it. The key strings are the only link between a
 * field and its sound event, so each key should stay unique.
 */
package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound events of the horrors.
 */
public final class HorrorSounds {
    /**
     * No instances are made, since everything here is static.
     */
    private HorrorSounds() {}

    // AMALGAM
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_AMBIENT = ModSounds.register("viscera.horrors.amalgam_ambient");
    /**
     * Every Amalgam key follows the pattern "viscera.horrors.amalgam_" plus the sound's role.
     * Renaming a key changes the sound event's registered name, not only its label.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_ROAR = ModSounds.register("viscera.horrors.amalgam_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_REACH = ModSounds.register("viscera.horrors.amalgam_reach");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_GRAB = ModSounds.register("viscera.horrors.amalgam_grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_THROW = ModSounds.register("viscera.horrors.amalgam_throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_SLAM = ModSounds.register("viscera.horrors.amalgam_slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_BITE = ModSounds.register("viscera.horrors.amalgam_bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_HURT = ModSounds.register("viscera.horrors.amalgam_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_DEATH = ModSounds.register("viscera.horrors.amalgam_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_DRAG = ModSounds.register("viscera.horrors.amalgam_drag");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_MEND = ModSounds.register("viscera.horrors.amalgam_mend");
    /**
     * A separate key from amalgam_mend, so the break is its own sound event rather than a variant
     * of the mend sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMALGAM_MEND_BREAK = ModSounds.register("viscera.horrors.amalgam_mend_break");

    // SKINLESS
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINLESS_AMBIENT = ModSounds.register("viscera.horrors.skinless_ambient");
    /**
     * Skinless keys follow the same pattern, with "skinless_" in place of "amalgam_".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINLESS_RIP = ModSounds.register("viscera.horrors.skinless_rip");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINLESS_GOUGE = ModSounds.register("viscera.horrors.skinless_gouge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINLESS_HURT = ModSounds.register("viscera.horrors.skinless_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINLESS_DEATH = ModSounds.register("viscera.horrors.skinless_death");
    /**
     * A field added below must also be static and final, so that init alone still registers it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINLESS_STING = ModSounds.register("viscera.horrors.skinless_sting");

    /** Loads this class so the sounds above are registered. */
    static void init() {
    }
}
