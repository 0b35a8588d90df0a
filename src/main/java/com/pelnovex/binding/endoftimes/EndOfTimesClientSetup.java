/*
 * Static hooks, each taking one NeoForge client registration event, of which only the renderer and
 * layer hooks do anything, passing their event unchanged to the voidkin client setup.
 * registerClientEvents differs from the rest: it takes no event and attaches three EotClient
 * methods to the game event bus, NeoForge.EVENT_BUS, rather than answering a registration event.
 */
package com.pelnovex.binding.endoftimes;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side EOT setup. Only the voidkin renderers and layers and the client-bus
 *  listeners are registered; the other hooks are empty. */
public final class EndOfTimesClientSetup {
    /**
     * Private constructor: the class holds only static hooks and is never instantiated.
     */
    private EndOfTimesClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        com.pelnovex.binding.endoftimes.kin.client.VoidkinClientSetup.registerRenderers(event);
    }

    /**
     * Layer definitions arrive in a separate event from renderers, so this hook forwards them on
     * its own.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        com.pelnovex.binding.endoftimes.kin.client.VoidkinClientSetup.registerLayers(event);
    }

    public static void clientSetup(FMLClientSetupEvent event) {}

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {}

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {}

    public static void registerParticles(RegisterParticleProvidersEvent event) {}

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {}

    public static void registerScreens(RegisterMenuScreensEvent event) {}

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {}

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    /** Hooks the client tick, render stage and FOV listeners onto the game bus. */
    public static void registerClientEvents() {
        // Each addListener call adds a listener anew, so calling this method twice would make
        // every handler run twice per event.
        NeoForge.EVENT_BUS.addListener(com.pelnovex.binding.endoftimes.client.EotClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(com.pelnovex.binding.endoftimes.client.EotClient::onRenderStage);
        // Same bus as the two lines above, written with the full class name.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                com.pelnovex.binding.endoftimes.client.EotClient::onFov);
    }
}
