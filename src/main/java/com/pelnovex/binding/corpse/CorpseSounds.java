package com.pelnovex.binding.corpse;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sounds of the corpse feature. */
public final class CorpseSounds {
    private CorpseSounds() {}

    /** The flaying knife at work. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAY = ModSounds.register("corpse.flay");

    /** Eating a brain. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAIN_EAT = ModSounds.register("corpse.brain_eat");

    /**
     * Empty on purpose: calling it loads the class, so both sounds are registered in time.
     */
    static void init() {
    }
}
