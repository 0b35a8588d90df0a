/*
 * Registers client rendering for the Dreamherd and its hook by adding two listeners to the mod
 * event bus: one maps each entity type to its renderer, the other supplies model layer definitions
 * for the two layers those renderers bake. init must run before these registration events fire, or
 * neither entity gets a renderer.
 */
package com.pelnovex.binding.unwoken.great.dreamherd.client;

import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdEntities;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only side of the Dreamherd: renderers and layers. */
public final class DreamherdClientSetup {

    private DreamherdClientSetup() {}

    /** Hooks the renderer and layer registration onto the mod event bus. */
    public static void init(IEventBus modEventBus) {
        // The listener's event type comes from the referenced method's parameter, so each method
        // receives only its own event.
        modEventBus.addListener(DreamherdClientSetup::registerRenderers);
        modEventBus.addListener(DreamherdClientSetup::registerLayers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DreamherdEntities.DREAMHERD.get(), DreamherdRenderer::new);
        event.registerEntityRenderer(DreamherdEntities.HOOK.get(), DreamherdHookRenderer::new);
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each layer location is paired with the definition the renderer constructors later bake
        // from it.
        event.registerLayerDefinition(DreamherdModel.LAYER, DreamherdLayers::dreamherd);
        event.registerLayerDefinition(DreamherdModel.HOOK_LAYER, DreamherdLayers::hook);
    }
}
