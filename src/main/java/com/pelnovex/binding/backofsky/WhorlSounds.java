/*
 * Declares each sound event the Whorl plays as a static DeferredHolder, created by passing a key
 * beginning with "whorl." to ModSounds.register. The fields are assigned in declaration order the
 * first time the class initialises, and the empty init method exists only to trigger that. Callers
 * should keep the holder and read its SoundEvent when they play the sound, because a holder
 * resolves only after registration has run.
 */
package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Every sound the Whorl uses, registered through {@link ModSounds}.
 */
public final class WhorlSounds {
    /**
     * Private and empty, so the class is never instantiated and everything it offers is static.
     */
    private WhorlSounds() {
    }

    /**
     * Each register call below runs once, when the class first initialises. All readers of the
     * field share the holder it returns.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT =
            ModSounds.register("whorl.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC =
            ModSounds.register("whorl.music");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREATH =
            ModSounds.register("whorl.breath");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRIVE =
            ModSounds.register("whorl.arrive");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEAVE =
            ModSounds.register("whorl.leave");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAYLIGHT =
            ModSounds.register("whorl.waylight");

    /**
     * Blank lines only group the declarations. Their one effect is on the order in which the
     * register calls run.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STAIR_LOOP =
            ModSounds.register("whorl.stair_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> UPDRAFT =
            ModSounds.register("whorl.updraft");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUST_TELL =
            ModSounds.register("whorl.gust_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUST =
            ModSounds.register("whorl.gust");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR_VOICE =
            ModSounds.register("whorl.door_voice");

    public static final DeferredHolder<SoundEvent, SoundEvent> SOCKET_GLOBE =
            ModSounds.register("whorl.socket_globe");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOCKET_PEARL =
            ModSounds.register("whorl.socket_pearl");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOCKET_HEART =
            ModSounds.register("whorl.socket_heart");
    public static final DeferredHolder<SoundEvent, SoundEvent> SONG_STOPS =
            ModSounds.register("whorl.song_stops");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR_OPEN =
            ModSounds.register("whorl.door_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR_CLOSE =
            ModSounds.register("whorl.door_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARS_BLINK =
            ModSounds.register("whorl.stars_blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHIRL_TURNS =
            ModSounds.register("whorl.whirl_turns");

    public static final DeferredHolder<SoundEvent, SoundEvent> CAUGHT =
            ModSounds.register("whorl.caught");

    public static final DeferredHolder<SoundEvent, SoundEvent> FAR_BELL =
            ModSounds.register("whorl.far_bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> GROAN =
            ModSounds.register("whorl.groan");

    /**
     * Declared last, so its register call is the final one made during static initialisation.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VEIL_LIFT =
            ModSounds.register("whorl.veil_lift");

    /** Forces the class to load so the sounds above are registered. */
    static void init() {
    }
}
