/*
 * Subscribes two listeners to the mod event bus so that, when the bus posts the renderer and layer
 * registration events, entity renderers and model layer definitions get registered. Three entities
 * get dedicated renderer classes with matching model layers, while the two thrown entities reuse
 * the stock item renderer.
 */
package com.pelnovex.binding.deep.kin.client;

import com.pelnovex.binding.deep.kin.DeepKinEntities;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only wiring on the mod event bus — registers entity renderers and
 * model layers.
 */
public final class DeepKinClientSetup {

    private DeepKinClientSetup() {}

    /**
     * Only adds the listeners, so it must run before the bus posts these events; each listener is
     * matched to its event by the handler's parameter type.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(DeepKinClientSetup::registerRenderers);
        modEventBus.addListener(DeepKinClientSetup::registerLayers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DeepKinEntities.LANTERNJAW.get(), LanternjawRenderer::new);
        event.registerEntityRenderer(DeepKinEntities.SINKER.get(), SinkerRenderer::new);
        event.registerEntityRenderer(DeepKinEntities.KEENER.get(), KeenerRenderer::new);
        // Ichor Sac: render as its item.
        event.registerEntityRenderer(DeepKinEntities.ICHOR_SAC.get(), ThrownItemRenderer::new);
        // Lure bulb: rendered as its item at 0.75 scale, full-bright.
        event.registerEntityRenderer(DeepKinEntities.LURE_BULB.get(),
                ctx -> new ThrownItemRenderer<>(ctx, 0.75F, true));
    }

    /**
     * Pairs each model's layer id with the method that builds its body geometry.
     */
    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LanternjawModel.LAYER, LanternjawModel::createBodyLayer);
        event.registerLayerDefinition(SinkerModel.LAYER, SinkerModel::createBodyLayer);
        event.registerLayerDefinition(KeenerModel.LAYER, KeenerModel::createBodyLayer);
    }
}
