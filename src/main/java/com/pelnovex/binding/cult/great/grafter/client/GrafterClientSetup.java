package com.pelnovex.binding.cult.great.grafter.client;

import com.pelnovex.binding.cult.great.grafter.GrafterEntities;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client event wiring for the Grafter. */
public final class GrafterClientSetup {
    private GrafterClientSetup() {
    }

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(GrafterClientSetup::registerRenderers);
        modEventBus.addListener(GrafterClientSetup::registerLayers);
        // Disguised players are updated every client tick on the game bus.
        NeoForge.EVENT_BUS.addListener(GrafterStandIn::onClientTick);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer factory runs with the context NeoForge passes when renderers are built,
        // one per entity type.
        event.registerEntityRenderer(GrafterEntities.GRAFTER.get(), GrafterRenderer::new);
        event.registerEntityRenderer(GrafterEntities.THREAD.get(), SinewThreadRenderer::new);
        event.registerEntityRenderer(GrafterEntities.PIECE.get(), GraftPieceRenderer::new);
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // GrafterRenderer and GraftPieceRenderer both bake this layer and look up its parts by
        // name.
        event.registerLayerDefinition(GrafterModel.LAYER, GrafterLayers::grafter);
    }
}
