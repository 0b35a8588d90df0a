/*
 * Registers the client side of the eye: entity renderers through the mod bus, and the render,
 * tick, fog and logout handlers of OpenEyeClient on the NeoForge game bus. init must be given the
 * mod event bus.
 */
package com.pelnovex.binding.openeye.client;

import com.pelnovex.binding.camp.client.RiteTearRenderer;
import com.pelnovex.binding.openeye.OpenEyeEntities;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only wiring for the eye.
 */
public final class OpenEyeClientSetup {
    private OpenEyeClientSetup() {}

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(OpenEyeClientSetup::registerRenderers);
        NeoForge.EVENT_BUS.addListener(OpenEyeClient::onRenderStage);
        NeoForge.EVENT_BUS.addListener(OpenEyeClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(OpenEyeClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(OpenEyeClient::onLoggingOut);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The eye tear reuses the rite tear renderer; the seeking arrow gets its own.
        event.registerEntityRenderer(OpenEyeEntities.EYE_TEAR.get(), RiteTearRenderer::new);
        event.registerEntityRenderer(OpenEyeEntities.SEEKING_ARROW.get(), SeekingArrowRenderer::new);
    }
}
