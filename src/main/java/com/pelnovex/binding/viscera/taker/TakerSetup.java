/*
 * Hooks the Taker into the mod: init loads its entity and sound classes, and registerEvents puts
 * one TakerEvents instance on the NeoForge game bus, which keeps its per-player tracking inside
 * that instance.
 */
package com.pelnovex.binding.viscera.taker;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wiring for the Taker: its registries and its event handlers.
 */
public final class TakerSetup {

  private TakerSetup() {
  }

  public static void init(IEventBus modEventBus) {
    TakerEntities.init();
    TakerSounds.init();
  }

  public static void registerEvents() {
    // One instance holds the shared map of watched players; registering a second would track every
    // player twice.
    NeoForge.EVENT_BUS.register(new TakerEvents());
  }

  public static void onAttributes(EntityAttributeCreationEvent event) {
  }

  public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
  }

  public static void registerPayloads(PayloadRegistrar registrar) {
  }

  public static void creativeTab(CreativeModeTab.Output output) {
  }
}
