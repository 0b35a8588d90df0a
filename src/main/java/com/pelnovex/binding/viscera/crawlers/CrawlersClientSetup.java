/*
 * Client event handlers that bind each crawler entity type to its renderer and register the
 * mouthcrawler's model layer. The renderer handler calls get() on the deferred entity holders, so
 * it depends on entity registration having finished before renderer registration.
 */
package com.pelnovex.binding.viscera.crawlers;

import com.pelnovex.binding.viscera.crawlers.client.GutwormRenderer;
import com.pelnovex.binding.viscera.crawlers.client.MouthcrawlerModel;
import com.pelnovex.binding.viscera.crawlers.client.MouthcrawlerRenderer;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side registrations for the crawlers: renderers and model layers.
 */
public final class CrawlersClientSetup {

    private CrawlersClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderer factories are passed as constructor references and built later with a renderer
        // context; only the mouthcrawler has a layer definition in this class.
        event.registerEntityRenderer(CrawlerEntities.GUTWORM.get(), GutwormRenderer::new);
        event.registerEntityRenderer(CrawlerEntities.MOUTHCRAWLER.get(), MouthcrawlerRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Pairs MouthcrawlerModel.LAYER with the supplier that builds its mesh. Any model baked
        // from that layer location needs this entry to exist.
        event.registerLayerDefinition(MouthcrawlerModel.LAYER, MouthcrawlerModel::createBodyLayer);
    }
    public static void clientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {}

    public static void registerDimensionEffects(net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent event) {}

    public static void registerItemColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item event) {}
    public static void registerBlockColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block event) {}

    public static void registerParticles(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {}
    public static void registerClientEvents() {}
    public static void registerClientExtensions(net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent event) {}
}
