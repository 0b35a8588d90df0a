/*
 * Connects the client side of the weapons to NeoForge. Listeners on the mod bus register entity
 * renderers, Levity's client item extensions and item model properties. Listeners on the game bus
 * route tick, input, render, fall and logout events to SlumberSplitClient, StarcallerClient,
 * LevityClient and FirstdarkArmsClient. init has to run before the mod-bus events it listens for
 * are posted, or those registrations are missed.
 */
package com.pelnovex.binding.spoils.client;

import com.pelnovex.binding.spoils.FirstdarkArmsEntities;
import com.pelnovex.binding.spoils.SpoilsItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FirstdarkArmsClientSetup {
   private FirstdarkArmsClientSetup() {
   }

   public static void init(IEventBus modEventBus) {
      modEventBus.addListener(FirstdarkArmsClientSetup::registerRenderers);
      modEventBus.addListener(FirstdarkArmsClientSetup::registerClientExtensions);
      modEventBus.addListener(FirstdarkArmsClientSetup::clientSetup);
      NeoForge.EVENT_BUS.addListener(SlumberSplitClient::onInteraction);
      NeoForge.EVENT_BUS.addListener(SlumberSplitClient::onTick);
      // HIGH priority makes this hand handler run before default-priority listeners of the same
      // event.
      NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SlumberSplitClient::onRenderHand);
      // LOWEST priority makes this run after the other listeners of the pre-render player event.
      NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SlumberSplitClient::onRenderPlayerPre);
      NeoForge.EVENT_BUS.addListener(SlumberSplitClient::onRenderPlayerPost);
      NeoForge.EVENT_BUS.addListener(SlumberSplitClient::onLogout);
      NeoForge.EVENT_BUS.addListener(StarcallerClient::onRenderHand);
      NeoForge.EVENT_BUS.addListener(StarcallerClient::onTick);
      NeoForge.EVENT_BUS.addListener(LevityClient::onTick);
      NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LevityClient::onFall);
      NeoForge.EVENT_BUS.addListener(LevityClient::onLogout);
      NeoForge.EVENT_BUS.addListener(FirstdarkArmsClient::onTick);
      NeoForge.EVENT_BUS.addListener(FirstdarkArmsClient::onCamera);
      NeoForge.EVENT_BUS.addListener(FirstdarkArmsClient::onLogout);
   }

   private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
      // The raw EntityType cast lets the registry holder's value match the renderer factory's
      // generic type.
      event.registerEntityRenderer((EntityType)FirstdarkArmsEntities.SLUMBER_SLASH.get(), SlumberSlashRenderer::new);
      event.registerEntityRenderer((EntityType)FirstdarkArmsEntities.STARCALLER_COMET.get(), StarcallerCometRenderer::new);
   }

   private static void registerClientExtensions(RegisterClientExtensionsEvent event) {
      event.registerItem(LevityClient.EXTENSIONS, new Item[]{(Item)SpoilsItems.LEVITY.get()});
   }

   private static void clientSetup(FMLClientSetupEvent event) {
      // enqueueWork runs the item property registration on the main thread, since this setup event
      // may be handled in parallel.
      event.enqueueWork(() -> {
         ItemProperties.register((Item)SpoilsItems.SLUMBER.get(), id("split"), SlumberSplitClient::splitProperty);
         ItemProperties.register((Item)SpoilsItems.STARCALLER.get(), id("phase"), StarcallerClient::phaseProperty);
         // "rest" is 1 only while the holder is a player for whom liftReady is false. Per
         // liftReady that can only be the local player, so other holders always get 0.
         ItemProperties.register((Item)SpoilsItems.LEVITY.get(), id("rest"), (stack, level, entity, seed) -> {
            return entity instanceof Player player && !FirstdarkArmsClient.liftReady(player) ? 1.0F : 0.0F;
         });
      });
   }

   /**
    * All ids share the "binding" namespace used by the textures.
    */
   private static ResourceLocation id(String path) {
      return ResourceLocation.fromNamespaceAndPath("binding", path);
   }
}
