/*
 * Sets up the carillon's client side. `init` registers renderer and layer-definition listeners on
 * the mod event bus, and the camera-shake tick and angle handlers on the game event bus. The three
 * carillon entity types are bound to their renderer constructors, and the two model layers to
 * their layer builders.
 */
package com.pelnovex.binding.unwoken.great.carillon.client;

import com.pelnovex.binding.unwoken.great.carillon.CarillonEntities;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class CarillonClientSetup {

    private CarillonClientSetup() {
    }

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(CarillonClientSetup::onRenderers);
        modEventBus.addListener(CarillonClientSetup::onLayers);

        // `onClientTick` counts down the shake that `onCameraAngles` reads every frame, so without
        // it a shake would never fade.
        NeoForge.EVENT_BUS.addListener(CarillonClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(CarillonClient::onCameraAngles);
    }

    private static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CarillonEntities.CARILLON.get(), CarillonRenderer::new);
        event.registerEntityRenderer(CarillonEntities.TOLL_WAVE.get(), TollWaveRenderer::new);
        event.registerEntityRenderer(CarillonEntities.FALLEN_BELL.get(), FallenBellRenderer::new);
    }

    private static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CarillonModel.LAYER, CarillonLayers::carillon);
        event.registerLayerDefinition(FallenBellModel.LAYER, CarillonLayers::fallenBell);
    }
}
