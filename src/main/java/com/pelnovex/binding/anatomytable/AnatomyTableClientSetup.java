/*
 * Holds static hooks for client-side registration events, of which only three do work: one
 * registers the anatomy table's block entity renderer, one binds its menu type to a screen
 * factory, and one adds the tooltip listener to the NeoForge game bus. The other hooks accept
 * their events and leave them untouched.
 */
package com.pelnovex.binding.anatomytable;

import com.pelnovex.binding.anatomytable.client.AnatomyTableClient;
import com.pelnovex.binding.anatomytable.client.AnatomyTableRenderer;
import com.pelnovex.binding.anatomytable.client.AnatomyTableScreen;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side wiring — renderers, screens, colours, particles, key mappings.
 */
public final class AnatomyTableClientSetup {
    private AnatomyTableClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The block entity type holder is resolved with get() when the event fires, so that type
        // must already be registered by then; the constructor reference receives the renderer
        // provider context.
        event.registerBlockEntityRenderer(AnatomyTableBlocks.ANATOMY_TABLE_ENTITY.get(),
                AnatomyTableRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {}

    public static void clientSetup(FMLClientSetupEvent event) {}

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {}

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {}

    public static void registerParticles(RegisterParticleProvidersEvent event) {}

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {}

    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Every menu of this type opened on the client gets a fresh screen built from the menu,
        // the player's inventory and the title.
        event.register(AnatomyTableBlocks.MENU.get(),
                (menu, inventory, title) -> new AnatomyTableScreen(menu, inventory, title));
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {}

    public static void registerClientEvents() {
        // ItemTooltipEvent is fired on the game bus, not the mod bus, so the listener goes there;
        // each call to this method adds the listener once more.
        NeoForge.EVENT_BUS.addListener(AnatomyTableClient::onTooltip);
    }
}
