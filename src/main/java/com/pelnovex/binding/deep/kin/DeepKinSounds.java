/*
 * Declares the Deep Kin sound events as DeferredHolder fields, grouped by Lanternjaw, Sinker,
 * Keener and items, each created by passing a dotted id to ModSounds.register. The register calls
 * run when the class is initialized, which the empty init() forces from DeepKinSetup.init before
 * any listener is wired. Code elsewhere reads a holder with get() when a sound plays, as
 * HushBellItem does with HUSH_BELL_RING and IchorSacEntity does with ICHOR_SAC_BURST. Get() is
 * only valid once the deferred registration has bound the holder, so a sound must not be read from
 * a static initializer that runs earlier.
 */
package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Deep Kin sound events.
 */
public final class DeepKinSounds {
    private DeepKinSounds() {}

    // ---- Lanternjaw ----
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_LURE = ModSounds.register("deepkin.lanternjaw.lure");
    /**
     * Each string is passed verbatim as the id, so two fields given the same string would ask
     * ModSounds for the same id twice. Every field therefore keeps a distinct
     * deepkin.<creature>.<sound> id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_TWITCH = ModSounds.register("deepkin.lanternjaw.twitch");
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_TENSE = ModSounds.register("deepkin.lanternjaw.tense");
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_SNAP = ModSounds.register("deepkin.lanternjaw.snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_GASP = ModSounds.register("deepkin.lanternjaw.gasp");
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_SINK = ModSounds.register("deepkin.lanternjaw.sink");
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_HURT = ModSounds.register("deepkin.lanternjaw.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> LANTERNJAW_DEATH = ModSounds.register("deepkin.lanternjaw.death");

    // ---- Sinker ----
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_AMBIENT = ModSounds.register("deepkin.sinker.ambient");
    /**
     * Sinker sounds follow the same pattern under deepkin.sinker; rise, grab, drag and spit are
     * separate events, not variants of one.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_RISE = ModSounds.register("deepkin.sinker.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_GRAB = ModSounds.register("deepkin.sinker.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_DRAG = ModSounds.register("deepkin.sinker.drag");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_GURGLE = ModSounds.register("deepkin.sinker.gurgle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_SPIT = ModSounds.register("deepkin.sinker.spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_BEACHED = ModSounds.register("deepkin.sinker.beached");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_HURT = ModSounds.register("deepkin.sinker.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINKER_DEATH = ModSounds.register("deepkin.sinker.death");

    // ---- Keener ----
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_AMBIENT = ModSounds.register("deepkin.keener.ambient");
    /**
     * Keener ids include both rise and keen_rise, which are distinct events with distinct ids, not
     * aliases of each other.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_STEP = ModSounds.register("deepkin.keener.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_RISE = ModSounds.register("deepkin.keener.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_KEEN_RISE = ModSounds.register("deepkin.keener.keen_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_KEEN = ModSounds.register("deepkin.keener.keen");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_PULL = ModSounds.register("deepkin.keener.pull");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_SILENT = ModSounds.register("deepkin.keener.silent");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_SLAM = ModSounds.register("deepkin.keener.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_TOLL = ModSounds.register("deepkin.keener.toll");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_HURT = ModSounds.register("deepkin.keener.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEENER_DEATH = ModSounds.register("deepkin.keener.death");

    // ---- Items ----
    public static final DeferredHolder<SoundEvent, SoundEvent> HUSH_BELL_RING = ModSounds.register("deepkin.hush_bell.ring");
    /**
     * Item sounds sit under deepkin.<item>, apart from the creature groups. The bell ring above is
     * played by HushBellItem on every use.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LURE_BULB_CHIME = ModSounds.register("deepkin.lure_bulb.chime");
    /**
     * Played once per burst from IchorSacEntity.onHit, with a small random pitch spread.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ICHOR_SAC_BURST = ModSounds.register("deepkin.ichor_sac.burst");

    /**
     * The body is empty on purpose. Calling any static method triggers class initialization, which
     * runs every field initializer above.
     */
    static void init() {
        // registers on class load
    }
}
