/*
 * Holds the Grafter's sound events as static deferred holders, each made by ModSounds.register
 * under a "grafter." name when the class initializes. GrafterSetup.init calls the empty init
 * method, which only makes that initialization happen during setup. Other Grafter classes read the
 * holders when they play sounds.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Grafter's sounds.
 */
public final class GrafterSounds {

	/**
	 * Never instantiated; only the static holders are used.
	 */
	private GrafterSounds() {
	}

	/**
	 * Static initializers run top to bottom, so the register calls happen in the order these
	 * fields are listed.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = ModSounds.register("grafter.ambient");
	public static final DeferredHolder<SoundEvent, SoundEvent> STEP = ModSounds.register("grafter.step");
	public static final DeferredHolder<SoundEvent, SoundEvent> CALL = ModSounds.register("grafter.call");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLENSE_TELL = ModSounds.register("grafter.flense_tell");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLENSE = ModSounds.register("grafter.flense");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAW_TELL = ModSounds.register("grafter.saw_tell");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAW = ModSounds.register("grafter.saw");
	/**
	 * GrafterSkin plays STITCH_TELL when a wearer's stitch begins and STITCH when the thread is
	 * flung WINDUP (6) ticks later. Both play 1.5 blocks above the wearer's feet.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> STITCH_TELL = ModSounds.register("grafter.stitch_tell");
	public static final DeferredHolder<SoundEvent, SoundEvent> STITCH = ModSounds.register("grafter.stitch");
	public static final DeferredHolder<SoundEvent, SoundEvent> THREAD_HIT = ModSounds.register("grafter.thread_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> THREAD_TUG = ModSounds.register("grafter.thread_tug");
	public static final DeferredHolder<SoundEvent, SoundEvent> THREAD_CUT = ModSounds.register("grafter.thread_cut");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAW_TELL = ModSounds.register("grafter.claw_tell");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAW = ModSounds.register("grafter.claw");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHOVE = ModSounds.register("grafter.shove");
	public static final DeferredHolder<SoundEvent, SoundEvent> GRAFT = ModSounds.register("grafter.graft");
	public static final DeferredHolder<SoundEvent, SoundEvent> GRAFT_DONE = ModSounds.register("grafter.graft_done");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD = ModSounds.register("grafter.shield");
	public static final DeferredHolder<SoundEvent, SoundEvent> SEAM = ModSounds.register("grafter.seam");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHED = ModSounds.register("grafter.shed");
	public static final DeferredHolder<SoundEvent, SoundEvent> REEL = ModSounds.register("grafter.reel");
	public static final DeferredHolder<SoundEvent, SoundEvent> SNIFF = ModSounds.register("grafter.sniff");
	public static final DeferredHolder<SoundEvent, SoundEvent> HURT = ModSounds.register("grafter.hurt");
	public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = ModSounds.register("grafter.death");
	public static final DeferredHolder<SoundEvent, SoundEvent> VANISH = ModSounds.register("grafter.vanish");
	public static final DeferredHolder<SoundEvent, SoundEvent> PIECE_HIT = ModSounds.register("grafter.piece_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> PIECE_BREAK = ModSounds.register("grafter.piece_break");
	public static final DeferredHolder<SoundEvent, SoundEvent> NEEDLE_USE = ModSounds.register("grafter.needle_use");

	/**
	 * The empty body does nothing itself. The call only makes the JVM initialize this class, which
	 * runs every register call above if it has not run yet.
	 */
	static void init() {
	}
}
