package com.pelnovex.binding.viscera.realm.atmosphere;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Viscera's sound events: {@code ambient}, {@code additions}, {@code heartbeat} and
 * {@code vault_groan}. {@code VisceraClient.play} plays them as non-positional ambient sounds.
 */
public final class AtmosphereSounds {
    private AtmosphereSounds() {}

    /** The place's standing ambience. */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT =
            ModSounds.register("viscera.atmosphere.ambient");

    /** Additional ambient accents. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ADDITIONS =
            ModSounds.register("viscera.atmosphere.additions");

    /** The heartbeat of the vessel. See {@code VisceraPulse}. */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT =
            ModSounds.register("viscera.atmosphere.heartbeat");

    /** The deep groan played when the hand appears. */
    public static final DeferredHolder<SoundEvent, SoundEvent> VAULT_GROAN =
            ModSounds.register("viscera.atmosphere.vault_groan");

    /**
     * Empty on purpose: calling it loads the class, which runs the four ModSounds.register calls
     * above. Any sound used before this has been called has not been registered here.
     */
    public static void init() {}
}
