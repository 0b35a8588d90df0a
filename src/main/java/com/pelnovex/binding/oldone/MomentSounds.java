package com.pelnovex.binding.oldone;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sound events for moments in the mire. */
public final class MomentSounds {

    private MomentSounds() {}

    /** The mire stirring. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MIRE_STIR =
            ModSounds.register("mire.stir_hush");
    /** The mire waking. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MIRE_WAKE =
            ModSounds.register("mire.wake_surge");

    /**
     * Calling this loads the class, which runs the two register calls above.
     */
    static void init() {}
}
