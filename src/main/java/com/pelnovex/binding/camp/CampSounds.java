/*
 * Declares the camp rite's sound events as static holders, each registered through ModSounds under
 * a "camp." key when the class is initialised. Code plays them by calling get() on a holder.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Sound events for camp rites.
 */
public final class CampSounds {

    private CampSounds() {}

    public static final DeferredHolder<SoundEvent, SoundEvent> RITE_BEGIN =
            ModSounds.register("camp.rite_begin");
    public static final DeferredHolder<SoundEvent, SoundEvent> RITE_DRUM =
            ModSounds.register("camp.rite_drum");
    public static final DeferredHolder<SoundEvent, SoundEvent> RITE_BROKEN =
            ModSounds.register("camp.rite_broken");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE =
            ModSounds.register("camp.gate");

    public static final DeferredHolder<SoundEvent, SoundEvent> TIDE =
            ModSounds.register("camp.tide");
    public static final DeferredHolder<SoundEvent, SoundEvent> SACRIFICE =
            ModSounds.register("camp.sacrifice");

    /**
     * Empty on purpose: calling it forces this class to initialise, which runs the static
     * registrations above.
     */
    static void init() {}
}
