/*
 * Registers the gear sound events through ModSounds when the class initializes; calling the empty
 * init triggers that initialization.
 */
package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class GearSounds {
    private GearSounds() {
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> CLOT = ModSounds.register("viscera.gear.clot");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEART_BEAT = ModSounds.register("viscera.gear.heart_beat");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEART_EAT = ModSounds.register("viscera.gear.heart_eat");

    static void init() {
    }
}
