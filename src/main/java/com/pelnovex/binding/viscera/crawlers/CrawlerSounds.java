/*
 * Registers every crawler sound event through ModSounds.register under dotted viscera.crawlers
 * names, six for the gutworm and six for the mouthcrawler. The holders fill in only if the class
 * is loaded first, through init from CrawlersSetup.init. Callers resolve them with get() when they
 * play, as MouthcrawlerEntity does for its chatter, hiss, bite, hurt, death and step sounds.
 */
package com.pelnovex.binding.viscera.crawlers;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** All sounds for the cave crawlers. */
public final class CrawlerSounds {

    private CrawlerSounds() {}

    // ---- Gutworm ----

    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWORM_AMBIENT =
            ModSounds.register("viscera.crawlers.gutworm_ambient");

    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWORM_BURROW =
            ModSounds.register("viscera.crawlers.gutworm_burrow");

    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWORM_EMERGE =
            ModSounds.register("viscera.crawlers.gutworm_emerge");

    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWORM_BITE =
            ModSounds.register("viscera.crawlers.gutworm_bite");

    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWORM_HURT =
            ModSounds.register("viscera.crawlers.gutworm_hurt");

    public static final DeferredHolder<SoundEvent, SoundEvent> GUTWORM_DEATH =
            ModSounds.register("viscera.crawlers.gutworm_death");

    // ---- Mouthcrawler ----

    public static final DeferredHolder<SoundEvent, SoundEvent> MOUTHCRAWLER_CHATTER =
            ModSounds.register("viscera.crawlers.mouthcrawler_chatter");

    /**
     * MouthcrawlerEntity plays this when it first gains a target and again at the start of each
     * leap wind-up.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUTHCRAWLER_HISS =
            ModSounds.register("viscera.crawlers.mouthcrawler_hiss");

    /**
     * Played only when a bite actually deals its hit, whether from melee or a leap.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUTHCRAWLER_BITE =
            ModSounds.register("viscera.crawlers.mouthcrawler_bite");

    public static final DeferredHolder<SoundEvent, SoundEvent> MOUTHCRAWLER_HURT =
            ModSounds.register("viscera.crawlers.mouthcrawler_hurt");

    public static final DeferredHolder<SoundEvent, SoundEvent> MOUTHCRAWLER_DEATH =
            ModSounds.register("viscera.crawlers.mouthcrawler_death");

    /**
     * Played at 0.35 volume on every step, with pitch varied between 0.9 and 1.2.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUTHCRAWLER_STEP =
            ModSounds.register("viscera.crawlers.mouthcrawler_step");

    /** Forces this class to load so its registrations run. */
    static void init() {}
}
