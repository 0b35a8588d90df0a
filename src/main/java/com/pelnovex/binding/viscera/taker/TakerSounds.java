/*
 * Declares the Taker's seven sound events, each registered through ModSounds under a
 * "viscera.taker." name when the class is first loaded; init exists only to trigger that loading.
 */
package com.pelnovex.binding.viscera.taker;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Taker's sound events.
 */
public final class TakerSounds {

  private TakerSounds() {
  }

  /**
   * Each holder yields its SoundEvent only once the registry it was added to is populated, so read
   * it through the holder when playing.
   */
  public static final DeferredHolder<SoundEvent, SoundEvent> BURST = ModSounds.register("viscera.taker.burst");

  public static final DeferredHolder<SoundEvent, SoundEvent> CREAK = ModSounds.register("viscera.taker.creak");

  public static final DeferredHolder<SoundEvent, SoundEvent> REACH = ModSounds.register("viscera.taker.reach");

  public static final DeferredHolder<SoundEvent, SoundEvent> GRAB = ModSounds.register("viscera.taker.grab");

  public static final DeferredHolder<SoundEvent, SoundEvent> LAUGH = ModSounds.register("viscera.taker.laugh");

  public static final DeferredHolder<SoundEvent, SoundEvent> WHISPER = ModSounds.register("viscera.taker.whisper");

  public static final DeferredHolder<SoundEvent, SoundEvent> WITHDRAW = ModSounds.register("viscera.taker.withdraw");

  /**
   * An empty body suffices: calling it initialises the class, which runs every register call
   * above.
   */
  static void init() {
    // Loading the class registers the sounds.
  }
}
