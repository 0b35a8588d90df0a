/*
 * Declares every sound event of the spoils as a holder registered through ModSounds.register, each
 * under a key prefixed "gear.". Each field registers its sound as the class initialises. init() is
 * empty, and calling it is what loads the class. The three equip holders are passed to the armour
 * materials in SpoilsMaterials.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Every sound the spoils make.
 */
public final class SpoilsSounds {

	/**
	 * Only static holders; never instantiated.
	 */
	private SpoilsSounds() {
	}

	/** Equip sounds of the spoil armour. */
	public static final DeferredHolder<SoundEvent, SoundEvent> IRISGLASS_EQUIP =
		ModSounds.register("gear.irisglass_equip");

	/**
	 * Equip sound of the fathom armour material.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> FATHOM_EQUIP =
		ModSounds.register("gear.fathom_equip");

	/**
	 * Equip sound of the heartstring armour material.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HEARTSTRING_EQUIP =
		ModSounds.register("gear.heartstring_equip");

	/**
	 * From here on, no holder is tied to an armour material, but each still registers when the
	 * class loads, so a new sound needs only a new field like these.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_MARK =
		ModSounds.register("gear.echo_mark");

	public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_STRIKE =
		ModSounds.register("gear.echo_strike");

	public static final DeferredHolder<SoundEvent, SoundEvent> HELD =
		ModSounds.register("gear.held");

	public static final DeferredHolder<SoundEvent, SoundEvent> HELD_RELEASE =
		ModSounds.register("gear.held_release");

	public static final DeferredHolder<SoundEvent, SoundEvent> READY =
		ModSounds.register("gear.ready");

	public static final DeferredHolder<SoundEvent, SoundEvent> INK =
		ModSounds.register("gear.ink");

	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERTOW_THROW =
		ModSounds.register("gear.undertow_throw");

	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERTOW_HIT =
		ModSounds.register("gear.undertow_hit");

	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERTOW_RETURN =
		ModSounds.register("gear.undertow_return");

	public static final DeferredHolder<SoundEvent, SoundEvent> WHIRLPOOL =
		ModSounds.register("gear.whirlpool");

	public static final DeferredHolder<SoundEvent, SoundEvent> WHIRLPOOL_CLOSE =
		ModSounds.register("gear.whirlpool_close");

	public static final DeferredHolder<SoundEvent, SoundEvent> PLUMMET_RAISE =
		ModSounds.register("gear.plummet_raise");

	public static final DeferredHolder<SoundEvent, SoundEvent> PLUMMET_SLAM =
		ModSounds.register("gear.plummet_slam");

	public static final DeferredHolder<SoundEvent, SoundEvent> KNIT =
		ModSounds.register("gear.knit");

	public static final DeferredHolder<SoundEvent, SoundEvent> REAP_DRAW =
		ModSounds.register("gear.reap_draw");

	public static final DeferredHolder<SoundEvent, SoundEvent> REAP =
		ModSounds.register("gear.reap");

	public static final DeferredHolder<SoundEvent, SoundEvent> FEED =
		ModSounds.register("gear.feed");

	public static final DeferredHolder<SoundEvent, SoundEvent> LASH_CRACK =
		ModSounds.register("gear.lash_crack");

	/**
	 * Registered the same way as the rest; a new key must follow the same "gear." prefix to sit
	 * beside them.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> LASH_PULL =
		ModSounds.register("gear.lash_pull");

	/** Loads this class, which registers the sound events. */
	static void init() {
	}
}
