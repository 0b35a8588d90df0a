/*
 * Registers nine sound events for the heart altar stage through ModSounds.register, each under a
 * "stage." key. The fields are static, so they register when the class is first initialised.
 * StageBlocks.init() calls the empty init() just to trigger that initialisation.
 */
package com.pelnovex.binding.summon.heart;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The sounds of the heart altar stage.
 */
public final class StageSounds {

    private StageSounds() { }

    public static final DeferredHolder<SoundEvent, SoundEvent> FEED =
            ModSounds.register("stage.feed");

    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE =
            ModSounds.register("stage.wake");

    public static final DeferredHolder<SoundEvent, SoundEvent> BEAT =
            ModSounds.register("stage.beat");

    public static final DeferredHolder<SoundEvent, SoundEvent> RISE =
            ModSounds.register("stage.rise");

    public static final DeferredHolder<SoundEvent, SoundEvent> CREAK =
            ModSounds.register("stage.creak");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLOSE =
            ModSounds.register("stage.close");

    public static final DeferredHolder<SoundEvent, SoundEvent> TEAR =
            ModSounds.register("stage.tear");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEAL =
            ModSounds.register("stage.heal");

    public static final DeferredHolder<SoundEvent, SoundEvent> FALTER =
            ModSounds.register("stage.falter");

    /**
     * Deliberately empty; calling it is what loads the class and runs the registrations above.
     */
    static void init() { }
}
