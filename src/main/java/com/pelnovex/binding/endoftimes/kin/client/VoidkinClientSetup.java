/*
 * Connects the four kin entity types to renderer factories and the three model layers to their
 * mesh builders, on the two client registration events.
 */
package com.pelnovex.binding.endoftimes.kin.client;

import com.pelnovex.binding.endoftimes.kin.VoidkinEntities;

import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client registration; the only part of the mob that touches rendering-only classes, hence kept apart from {@link VoidkinEntities}. */
public final class VoidkinClientSetup {
    private VoidkinClientSetup() {}

    /**
     * Each renderer constructor bakes a layer registered in registerLayers, so a new model needs
     * an entry in both methods.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(VoidkinEntities.HOURMANTIS.get(), HourmantisRenderer::new);
        event.registerEntityRenderer(VoidkinEntities.VOIDKITE.get(), VoidkiteRenderer::new);
        event.registerEntityRenderer(VoidkinEntities.PENDULUM.get(), PendulumRenderer::new);
        event.registerEntityRenderer(VoidkinEntities.PENDULUM_ECHO.get(), PendulumEchoRenderer::new);
    }

    /**
     * The echo renderer bakes the pendulum layer, so three definitions serve four renderers.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(HourmantisModel.LAYER, HourmantisModel::createBodyLayer);
        event.registerLayerDefinition(VoidkiteModel.LAYER, VoidkiteModel::createBodyLayer);
        event.registerLayerDefinition(PendulumModel.LAYER, PendulumModel::createBodyLayer);
    }
}
