/*
 * Hooks the Cantor's client side into NeoForge, and the mod's client setup must call init with the
 * mod event bus for any of it to run. Entity renderers, the model layer and the two GUI layers are
 * registered through the mod bus. CantorClient's tick, camera and fog handlers and CantorStandIn's
 * tick go on the game bus. CantorClient's tick smooths the values that its camera, fog and GUI
 * callbacks later read each frame.
 */
package com.pelnovex.binding.cult.great.cantor.client;

import com.pelnovex.binding.cult.great.cantor.CantorEntities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Renderers and the GUI layers — client only.
 */
public final class CantorClientSetup {

    private CantorClientSetup() {
    }

    /**
     * Registration events arrive on the mod bus, while per-tick and per-frame viewport events
     * arrive on NeoForge.EVENT_BUS, so the listeners are split between them.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(CantorClientSetup::registerRenderers);
        modEventBus.addListener(CantorClientSetup::registerLayers);
        modEventBus.addListener(CantorClientSetup::registerGuiLayers);
        /* game-bus listeners */
        NeoForge.EVENT_BUS.addListener(CantorClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(CantorClient::onCameraAngles);
        NeoForge.EVENT_BUS.addListener(CantorClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(CantorClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(CantorStandIn::onClientTick);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory is a constructor taking the renderer provider context.
        event.registerEntityRenderer(CantorEntities.CANTOR.get(), CantorRenderer::new);
        event.registerEntityRenderer(CantorEntities.ARM.get(), CantorArmRenderer::new);
        event.registerEntityRenderer(CantorEntities.THROAT_TIDE.get(), ThroatTideRenderer::new);
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Supplies the mesh that CantorModel.LAYER is baked from.
        event.registerLayerDefinition(CantorModel.LAYER, CantorLayers::cantor);
    }

    /**
     * registerAbove draws each layer after the named vanilla one, so the tint covers camera
     * overlays and the rings draw over the hotbar.
     */
    private static void registerGuiLayers(RegisterGuiLayersEvent event) {
        /* the tide tint above the camera overlays, the ear rings above the hotbar */
        event.registerAbove(
                VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("binding", "cantor_deep"),
                CantorClient::deep);
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("binding", "cantor_ear"),
                CantorClient::ripples);
    }
}
