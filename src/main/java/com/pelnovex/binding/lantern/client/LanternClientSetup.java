/*
 * Wires the Lantern of Hope's client side into NeoForge. On the mod bus it registers the mote
 * particle's sprites, the lantern model layer, the item's client extension and a resource-reload
 * hook. On the game bus it handles client ticks, logout, and hand and living-entity rendering,
 * each forwarding to LanternClient or LanternRenderer. `init` has to be called while the mod bus
 * still accepts listeners, because the registration events fire once during startup.
 */
package com.pelnovex.binding.lantern.client;

import com.pelnovex.binding.lantern.LanternParticles;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class LanternClientSetup {
  private LanternClientSetup() {}

  public static void init(IEventBus modEventBus) {
    modEventBus.addListener(LanternClientSetup::onParticles);
    modEventBus.addListener(LanternClientSetup::onLayers);
    modEventBus.addListener(LanternClientSetup::onClientExtensions);
    modEventBus.addListener(LanternClientSetup::onReloadListeners);
    NeoForge.EVENT_BUS.addListener(LanternClientSetup::onClientTick);
    NeoForge.EVENT_BUS.addListener(LanternClientSetup::onLoggingOut);
    NeoForge.EVENT_BUS.addListener(LanternClientSetup::onRenderHand);
    NeoForge.EVENT_BUS.addListener(LanternClientSetup::onRenderLivingPre);
    NeoForge.EVENT_BUS.addListener(LanternClientSetup::onRenderLivingPost);
  }

  private static void onParticles(RegisterParticleProvidersEvent event) {
    // Connects the LANTERN_MOTE particle type to its provider; without this the motes spawned by
    // LanternClient would have no sprites.
    event.registerSpriteSet(LanternParticles.LANTERN_MOTE.get(), LanternMoteParticle.Provider::new);
  }

  private static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    event.registerLayerDefinition(LanternModel.LAYER, LanternModel::createLayer);
  }

  private static void onClientExtensions(RegisterClientExtensionsEvent event) {
    event.registerItem(new LanternLook(), ModItems.LANTERN_OF_HOPE.get());
  }

  private static void onReloadListeners(RegisterClientReloadListenersEvent event) {
    // The cast makes the lambda a ResourceManagerReloadListener, so `LanternRenderer.reloaded`
    // runs after each resource reload.
    event.registerReloadListener((ResourceManagerReloadListener) manager -> LanternRenderer.reloaded());
  }

  private static void onClientTick(ClientTickEvent.Post event) {
    // LanternClient advances first: it saves last tick's lean and glow before any early return,
    // which keeps the interpolated values steady while paused or out of a world.
    LanternClient.tick();
    LanternRenderer.tickSwings();
  }

  private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    // Clearing on logout drops the last guide, its way points, any running wisp and the flare, so
    // none of it carries into the next world.
    LanternClient.clear();
  }

  private static void onRenderHand(RenderHandEvent event) {
    LanternRenderer.onRenderHand(event);
  }

  private static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
    // Pre and Post both go to LanternRenderer, so whatever the Pre handler changes for a render
    // can be undone in the matching Post.
    LanternRenderer.onRenderLivingPre(event);
  }

  private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
    LanternRenderer.onRenderLivingPost(event);
  }
}
