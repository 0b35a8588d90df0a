/*
 * Holds the Cantor's sound events. Each is registered through ModSounds under a "cantor." key and
 * played elsewhere through get(), as CantorSkin does with LURE when a Lure starts.
 */
package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Cantor's sound events.
 */
public final class CantorSounds {

    /**
     * The class only holds static fields and is never instantiated.
     */
    private CantorSounds() {}

    /**
     * The fields initialise in declaration order the first time the class loads, which is what
     * init triggers. Until registration has run, each holder is unbound and get() on it fails.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = ModSounds.register("cantor.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = ModSounds.register("cantor.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> LISTEN = ModSounds.register("cantor.listen");
    public static final DeferredHolder<SoundEvent, SoundEvent> START = ModSounds.register("cantor.start");
    public static final DeferredHolder<SoundEvent, SoundEvent> HYMN_TELL = ModSounds.register("cantor.hymn_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> VERSE = ModSounds.register("cantor.verse");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOKE = ModSounds.register("cantor.choke");
    public static final DeferredHolder<SoundEvent, SoundEvent> EBB = ModSounds.register("cantor.ebb");
    public static final DeferredHolder<SoundEvent, SoundEvent> THUMP = ModSounds.register("cantor.thump");
    public static final DeferredHolder<SoundEvent, SoundEvent> CALL = ModSounds.register("cantor.call");
    public static final DeferredHolder<SoundEvent, SoundEvent> RISE = ModSounds.register("cantor.rise");
    /**
     * Played by CantorSkin.lure above the wearer's head at volume 1.6 and pitch 1.1.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LURE = ModSounds.register("cantor.lure");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRAWN = ModSounds.register("cantor.drawn");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMS_TELL = ModSounds.register("cantor.arms_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMS = ModSounds.register("cantor.arms");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAB = ModSounds.register("cantor.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> RISE_UP = ModSounds.register("cantor.rise_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALL = ModSounds.register("cantor.fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASH = ModSounds.register("cantor.lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("cantor.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("cantor.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> FADE = ModSounds.register("cantor.fade");
    public static final DeferredHolder<SoundEvent, SoundEvent> THROAT = ModSounds.register("cantor.throat");

    /** Structural hook — touching this class registers the sounds. */
    static void init() {
    }
}
