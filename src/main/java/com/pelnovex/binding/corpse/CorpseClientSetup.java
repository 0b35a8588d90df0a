/*
 * Client-side registration hooks for the corpse items, each taking the event it is registered for.
 * Only two hooks do work. clientSetup adds a rot item property to the hollow corpse so its model
 * can react to decay. registerItemColors routes both corpse items through CorpseItem.tint. The
 * remaining hooks are empty.
 */
package com.pelnovex.binding.corpse;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client registrations.
 */
public final class CorpseClientSetup {
    private CorpseClientSetup() {
    }

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    /**
     * The rot value is damage divided by max damage, so a hollow corpse with max damage 480 at
     * damage 120 reports 0.25. A stack with no positive max damage reports 0 rather than dividing
     * by zero.
     */
    public static void clientSetup(FMLClientSetupEvent event) {
        // how far the hollow corpse has rotted: 0 when fresh, 1 when fully damaged
        ItemProperties.register(CorpseItems.HOLLOW_CORPSE.get(), ResourceLocation.fromNamespaceAndPath("binding", "rot"),
                (stack, level, holder, seed) -> stack.getMaxDamage() <= 0
                        ? 0.0F
                        : (float) stack.getDamageValue() / stack.getMaxDamage());
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Both items share one tint function that reads the CorpseData on the stack, so a hollow
        // corpse takes its host's colours the same way a corpse does.
        event.register(CorpseItem::tint, CorpseItems.CORPSE_ITEM.get(), CorpseItems.HOLLOW_CORPSE.get());
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
    }

    public static void registerClientEvents() {
    }
}
