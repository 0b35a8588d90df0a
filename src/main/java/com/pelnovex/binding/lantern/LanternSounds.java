/*
 * Declares the lantern's five sound events through the shared sound register. Calling the empty
 * init loads the class, which runs these static registrations when setup calls it.
 */
package com.pelnovex.binding.lantern;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class LanternSounds {

	private LanternSounds() {
	}

	public static final DeferredHolder<SoundEvent, SoundEvent> LIGHT = ModSounds.register("lantern.light");

	public static final DeferredHolder<SoundEvent, SoundEvent> SNUFF = ModSounds.register("lantern.snuff");

	public static final DeferredHolder<SoundEvent, SoundEvent> SEEK = ModSounds.register("lantern.seek");

	public static final DeferredHolder<SoundEvent, SoundEvent> FOUND = ModSounds.register("lantern.found");

	public static final DeferredHolder<SoundEvent, SoundEvent> GUTTER = ModSounds.register("lantern.gutter");

	static void init() {
	}
}
