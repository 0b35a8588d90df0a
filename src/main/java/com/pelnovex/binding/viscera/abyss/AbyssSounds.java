/*
 * Each static field hands an id under viscera.abyss to ModSounds.register and keeps the holder it
 * returns. All these initializers run together when the class is first loaded, so calling the
 * empty init is what registers every sound here. Adding a sound means adding one such field;
 * nothing else in this class needs to change.
 */
package com.pelnovex.binding.viscera.abyss;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound-event registry for the Abyss's creatures. Registers only; {@link AbyssSetup#init} loads it through
 * {@link #init}.
 */
public final class AbyssSounds {
    /**
     * Only static members live here, so no instance is ever made.
     */
    private AbyssSounds() {}

    // GUTWYRM
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_AMBIENT = ModSounds.register("viscera.abyss.gutwyrm_ambient");

    // Warnings before a strike
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_RISE = ModSounds.register("viscera.abyss.gutwyrm_rise");
    /**
     * Each field name, lower-cased, matches the last part of its id; keep that pairing when adding
     * a sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_CHURN = ModSounds.register("viscera.abyss.gutwyrm_churn");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_HISS = ModSounds.register("viscera.abyss.gutwyrm_hiss");

    // Strikes
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_LUNGE = ModSounds.register("viscera.abyss.gutwyrm_lunge");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_BITE = ModSounds.register("viscera.abyss.gutwyrm_bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_SLAM = ModSounds.register("viscera.abyss.gutwyrm_slam");

    /**
     * Hurt and death for the Gutwyrm stand outside the warning and strike groups.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_HURT = ModSounds.register("viscera.abyss.gutwyrm_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWYRM_DEATH = ModSounds.register("viscera.abyss.gutwyrm_death");

    // STONEBEARER
    public static final DeferredHolder<SoundEvent, SoundEvent> STONEBEARER_AMBIENT = ModSounds.register("viscera.abyss.stonebearer_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> STONEBEARER_COUGH = ModSounds.register("viscera.abyss.stonebearer_cough");
    public static final DeferredHolder<SoundEvent, SoundEvent> STONEBEARER_HURL = ModSounds.register("viscera.abyss.stonebearer_hurl");

    /**
     * Unlike the Gutwyrm, the Stonebearer also has a step sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STONEBEARER_HURT = ModSounds.register("viscera.abyss.stonebearer_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STONEBEARER_DEATH = ModSounds.register("viscera.abyss.stonebearer_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STONEBEARER_STEP = ModSounds.register("viscera.abyss.stonebearer_step");

    // KIDNEY_STONE
    public static final DeferredHolder<SoundEvent, SoundEvent> KIDNEY_STONE_SHATTER = ModSounds.register("viscera.abyss.kidney_stone_shatter");

    /** Forces this class to load, so that its sound events register. */
    static void init() {
    }
}
