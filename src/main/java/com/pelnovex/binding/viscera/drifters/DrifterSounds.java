/*
 * Declares every drifter sound event through ModSounds.register, grouped by species: four for the
 * pustule and six for the phagocyte. Each holder is created in a static initializer, so
 * registration happens when init() first loads the class. Each name is a dotted path under
 * viscera.drifters, which the sound definitions must match to resolve.
 */
package com.pelnovex.binding.viscera.drifters;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Drifter sounds. */
public final class DrifterSounds {
    private DrifterSounds() {}

    // pustule
    public static final DeferredHolder<SoundEvent, SoundEvent> PUSTULE_SLOSH = ModSounds.register("viscera.drifters.pustule_slosh");
    public static final DeferredHolder<SoundEvent, SoundEvent> PUSTULE_STRETCH = ModSounds.register("viscera.drifters.pustule_stretch");
    public static final DeferredHolder<SoundEvent, SoundEvent> PUSTULE_BURST = ModSounds.register("viscera.drifters.pustule_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> PUSTULE_HURT = ModSounds.register("viscera.drifters.pustule_hurt");

    // phagocyte
    public static final DeferredHolder<SoundEvent, SoundEvent> PHAGOCYTE_HUM = ModSounds.register("viscera.drifters.phagocyte_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHAGOCYTE_ENGULF = ModSounds.register("viscera.drifters.phagocyte_engulf");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHAGOCYTE_DIGEST = ModSounds.register("viscera.drifters.phagocyte_digest");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHAGOCYTE_SPIT = ModSounds.register("viscera.drifters.phagocyte_spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHAGOCYTE_HURT = ModSounds.register("viscera.drifters.phagocyte_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHAGOCYTE_DEATH = ModSounds.register("viscera.drifters.phagocyte_death");

    /**
     * An empty body; the call just loads the class so the fields above register.
     */
    static void init() {}
}
