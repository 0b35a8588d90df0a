/*
 * Registers twelve sound events, all with ids starting with "flesh.". By name they cover the idol,
 * shedding, curses and effects.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class FleshTierSounds {
	private FleshTierSounds() {}

	/**
	 * Each id needs a matching sounds.json entry before the client can play it.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> IDOL_BEAT = ModSounds.register("flesh.idol_beat");
	public static final DeferredHolder<SoundEvent, SoundEvent> IDOL_FEED = ModSounds.register("flesh.idol_feed");
	public static final DeferredHolder<SoundEvent, SoundEvent> IDOL_DRAIN = ModSounds.register("flesh.idol_drain");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHED_CRAWL = ModSounds.register("flesh.shed_crawl");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHED_DONE = ModSounds.register("flesh.shed_done");
	public static final DeferredHolder<SoundEvent, SoundEvent> CURSE_RETURN = ModSounds.register("flesh.curse_return");
	public static final DeferredHolder<SoundEvent, SoundEvent> CURSE_BURN = ModSounds.register("flesh.curse_burn");
	public static final DeferredHolder<SoundEvent, SoundEvent> RETCH = ModSounds.register("flesh.retch");
	public static final DeferredHolder<SoundEvent, SoundEvent> ROT = ModSounds.register("flesh.rot");
	public static final DeferredHolder<SoundEvent, SoundEvent> PARASITE_BURST = ModSounds.register("flesh.parasite_burst");
	public static final DeferredHolder<SoundEvent, SoundEvent> REGROW = ModSounds.register("flesh.regrow");
	public static final DeferredHolder<SoundEvent, SoundEvent> GORGE = ModSounds.register("flesh.gorge");

	/**
	 * Calling this loads the class, which runs the register calls above.
	 */
	static void init() {}
}
