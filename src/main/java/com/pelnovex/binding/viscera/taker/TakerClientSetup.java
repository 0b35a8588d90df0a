/*
 * Client-side registration hooks for the taker. The renderer hook binds the taker's entity type to
 * TakerRenderer, and the remaining event handlers register nothing yet.
 */
package com.pelnovex.binding.viscera.taker;

import com.pelnovex.binding.viscera.taker.client.TakerRenderer;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-side registration for the taker.
 */
public final class TakerClientSetup {

    private TakerClientSetup() {}

    /**
     * Calls get() on the deferred holder while the event runs, so the taker's entity type must
     * already be registered by then.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TakerEntities.TAKER.get(), TakerRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    public static void clientSetup(FMLClientSetupEvent event) {
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    public static void registerClientEvents() {
    }
}
