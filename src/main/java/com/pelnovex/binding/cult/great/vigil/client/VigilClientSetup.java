/*
 * Hooks the Vigil client into NeoForge's two event buses. init subscribes two registration
 * handlers on the mod bus, one for entity renderers and one for model layer definitions, plus a
 * client-tick handler on NeoForge's game bus. The layer definitions give the frame and globe
 * renderers the baked geometry they request by layer in their constructors.
 */
package com.pelnovex.binding.cult.great.vigil.client;

import com.pelnovex.binding.cult.great.vigil.VigilEntities;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class VigilClientSetup {

    private VigilClientSetup() {}

    /**
     * The registration events are posted on the mod bus, so init must run before they fire or none
     * of these handlers is called.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(VigilClientSetup::registerRenderers);
        modEventBus.addListener(VigilClientSetup::registerLayers);
        NeoForge.EVENT_BUS.addListener(VigilStandIn::onClientTick);
    }

    /**
     * Each of the four entity types is paired with a renderer constructor that the game later
     * calls with its context.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(VigilEntities.VIGIL.get(), VigilRenderer::new);
        event.registerEntityRenderer(VigilEntities.GLOBE.get(), VigilGlobeRenderer::new);
        event.registerEntityRenderer(VigilEntities.FRAME.get(), VigilFrameRenderer::new);
        event.registerEntityRenderer(VigilEntities.CLOCK.get(), VigilClockRenderer::new);
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(VigilModel.LAYER, VigilLayers::vigil);
        event.registerLayerDefinition(VigilModel.FRAME_LAYER, VigilLayers::frame);
        event.registerLayerDefinition(VigilModel.GLOBE_LAYER, VigilLayers::globe);
    }
}
