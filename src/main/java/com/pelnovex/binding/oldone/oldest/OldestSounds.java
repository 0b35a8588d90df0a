/*
 * Registers every sound of the Oldest through ModSounds.register under names starting with
 * "oldest." and keeps the returned holders in static fields. Fixed cues are field initializers.
 * The chant sounds are built in the static block: for each of three meters, one holder per entry
 * of VOICES plus a score cue, then choke and leave holders for a literal list of seven voice
 * names, then the chanter sounds. Everything registers when the class loads; init is empty and
 * exists so a caller can force that load. The order of the loops fixes the list indexes that other
 * code reads.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sound events for The Oldest and its chant. */
public final class OldestSounds {

    private OldestSounds() {}

    /**
     * Each string is the name this sound is registered under; renaming one changes the key that
     * any sound definition must match.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = ModSounds.register("oldest.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOIL = ModSounds.register("oldest.boil");
    public static final DeferredHolder<SoundEvent, SoundEvent> BURST = ModSounds.register("oldest.burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> INHALE = ModSounds.register("oldest.inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOLD = ModSounds.register("oldest.hold");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXHALE = ModSounds.register("oldest.exhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWELL = ModSounds.register("oldest.swell");
    public static final DeferredHolder<SoundEvent, SoundEvent> TWITCH = ModSounds.register("oldest.twitch");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLINCH_TELL = ModSounds.register("oldest.flinch_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLINCH = ModSounds.register("oldest.flinch");
    public static final DeferredHolder<SoundEvent, SoundEvent> START_HUSH = ModSounds.register("oldest.start_hush");
    public static final DeferredHolder<SoundEvent, SoundEvent> START = ModSounds.register("oldest.start");
    public static final DeferredHolder<SoundEvent, SoundEvent> TURN_TELL = ModSounds.register("oldest.turn_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> TURN = ModSounds.register("oldest.turn");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAW = ModSounds.register("oldest.raw");
    public static final DeferredHolder<SoundEvent, SoundEvent> WORD_WEIGHTLESS = ModSounds.register("oldest.word_weightless");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIFT = ModSounds.register("oldest.lift");
    public static final DeferredHolder<SoundEvent, SoundEvent> WORD_SLEEP = ModSounds.register("oldest.word_sleep");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUSH_FALL = ModSounds.register("oldest.hush_fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEETHE = ModSounds.register("oldest.seethe");
    public static final DeferredHolder<SoundEvent, SoundEvent> TEAR_LOOSE = ModSounds.register("oldest.tear_loose");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKING = ModSounds.register("oldest.waking");
    public static final DeferredHolder<SoundEvent, SoundEvent> WOKE = ModSounds.register("oldest.woke");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT = ModSounds.register("oldest.heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE = ModSounds.register("oldest.drone");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACH = ModSounds.register("oldest.reach");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL = ModSounds.register("oldest.bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_DULL = ModSounds.register("oldest.bell_dull");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_READY = ModSounds.register("oldest.bell_ready");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOORING_GROW = ModSounds.register("oldest.mooring_grow");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOORING_HIT = ModSounds.register("oldest.mooring_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOORING_BREAK = ModSounds.register("oldest.mooring_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOKE = ModSounds.register("oldest.choke");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARFALL_TELL = ModSounds.register("oldest.starfall_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARFALL = ModSounds.register("oldest.starfall");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEP_TELL = ModSounds.register("oldest.sweep_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEP = ModSounds.register("oldest.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE_OPEN = ModSounds.register("oldest.gaze_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> GAZE = ModSounds.register("oldest.gaze");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUAKE_TELL = ModSounds.register("oldest.quake_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUAKE = ModSounds.register("oldest.quake");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEBRIS = ModSounds.register("oldest.debris");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEYS = ModSounds.register("oldest.keys");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIPE_RISE = ModSounds.register("oldest.pipe_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIPE_STEP = ModSounds.register("oldest.pipe_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIPE_CHOKE = ModSounds.register("oldest.pipe_choke");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISCORD = ModSounds.register("oldest.discord");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("oldest.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT_RAW = ModSounds.register("oldest.hurt_raw");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE_SWELL = ModSounds.register("oldest.wake_swell");
    public static final DeferredHolder<SoundEvent, SoundEvent> NAMED = ModSounds.register("oldest.named");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = ModSounds.register("oldest.wake");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYES_ROLL = ModSounds.register("oldest.eyes_roll");
    public static final DeferredHolder<SoundEvent, SoundEvent> DUST = ModSounds.register("oldest.dust");
    public static final DeferredHolder<SoundEvent, SoundEvent> SINK = ModSounds.register("oldest.sink");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYE = ModSounds.register("oldest.eye");
    public static final DeferredHolder<SoundEvent, SoundEvent> WIND = ModSounds.register("oldest.wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> WITHDRAW = ModSounds.register("oldest.withdraw");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELD_BREATH_IN = ModSounds.register("oldest.held_breath_in");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELD_BREATH_OUT = ModSounds.register("oldest.held_breath_out");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC = ModSounds.register("oldest.music");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC2 = ModSounds.register("oldest.music2");
    /**
     * The field initializers above run before the static block, because Java runs static
     * initializers in textual order, so these fixed cues register before any chant sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC3 = ModSounds.register("oldest.music3");

    /**
     * The chant's voices: one sound per voice for each of three meters ({@link #CHANT}), a score
     * cue per meter, and the choke and leave sounds per voice.
     */
    public static final String[] VOICES = ChantScore.VOICES;
    /** Score indexes are 0-based: meter 1 = {@code CHANT.get(0)}. */
    public static final List<List<DeferredHolder<SoundEvent, SoundEvent>>> CHANT = new ArrayList<>();
    /** One score cue per meter. */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> CHANT_SCORE = new ArrayList<>();
    /**
     * Indexed by position in the literal seven-name array in the static block, not by VOICES;
     * CHANT_LEAVE uses the same indexes.
     */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> CHANT_CHOKE = new ArrayList<>();
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> CHANT_LEAVE = new ArrayList<>();
    /**
     * These finals have no initializer, so Java requires the static block to assign each one
     * exactly once.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_BLAST;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_SHRIEK_TELL;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_SHRIEK;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_REEL;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_GRAB_TELL;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_GRAB;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_DRAG;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_FLING;
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_STAGGER;

    static {
        // m runs from 1 to 3 so the names read m1 to m3, while the list index is m - 1. For
        // example, CHANT.get(1).get(i) holds "oldest.chant.m2." + VOICES[i].
        for (int m = 1; m <= 3; m++) {
            List<DeferredHolder<SoundEvent, SoundEvent>> row = new ArrayList<>();
            // Every row has VOICES.length entries in VOICES order, so a voice has the same index
            // in each meter.
            for (String v : VOICES) {
                row.add(ModSounds.register("oldest.chant.m" + m + "." + v));
            }
            CHANT.add(row);
            // Added inside the same loop as its row, so CHANT_SCORE.get(m - 1) is always the score
            // cue for CHANT.get(m - 1).
            CHANT_SCORE.add(ModSounds.register("oldest.chant.m" + m + ".score"));
        }
        // Both lists grow in step, so CHANT_CHOKE.get(i) and CHANT_LEAVE.get(i) are the same
        // voice; for example, index 3 is "drone" in both. They match CHANT's voice indexes only
        // while VOICES lists the same names in this order.
        for (String v : new String[] {"cantus", "alto", "bass", "drone", "tenor", "descant", "toccata"}) {
            CHANT_CHOKE.add(ModSounds.register("oldest.chant.choke." + v));
            CHANT_LEAVE.add(ModSounds.register("oldest.chant.leave." + v));
        }
        // The chanter sounds register last, after all chant lists are filled.
        CHANTER_BLAST = ModSounds.register("oldest.chanter.blast");
        CHANTER_SHRIEK_TELL = ModSounds.register("oldest.chanter.shriek_tell");
        CHANTER_SHRIEK = ModSounds.register("oldest.chanter.shriek");
        CHANTER_REEL = ModSounds.register("oldest.chanter.reel");
        CHANTER_GRAB_TELL = ModSounds.register("oldest.chanter.grab_tell");
        CHANTER_GRAB = ModSounds.register("oldest.chanter.grab");
        CHANTER_DRAG = ModSounds.register("oldest.chanter.drag");
        CHANTER_FLING = ModSounds.register("oldest.chanter.fling");
        CHANTER_STAGGER = ModSounds.register("oldest.chanter.stagger");
    }

    /**
     * The empty body is enough: calling it forces class loading, which runs every initializer
     * above.
     */
    static void init() {}
}
