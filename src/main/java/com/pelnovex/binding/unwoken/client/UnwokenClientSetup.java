package com.pelnovex.binding.unwoken.client;

import com.pelnovex.binding.unwoken.UnwokenEntities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client setup for the Unwoken: the three ranks' renderers and model layers on the mod bus, the
 * lift's whiteout as a GUI layer over everything, and its tick and logout reset on the game bus.
 */
public final class UnwokenClientSetup {
    private UnwokenClientSetup() {}

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(UnwokenClientSetup::registerRenderers);
        modEventBus.addListener(UnwokenClientSetup::registerLayers);
        modEventBus.addListener(UnwokenClientSetup::registerGuiLayers);
        NeoForge.EVENT_BUS.addListener(LiftWash::onClientTick);
        NeoForge.EVENT_BUS.addListener(LiftWash::onLoggingOut);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(UnwokenEntities.ACOLYTE.get(),
                context -> new UnwokenRenderer(context, UnwokenModel.Rank.ACOLYTE));
        event.registerEntityRenderer(UnwokenEntities.PRIEST.get(),
                context -> new UnwokenRenderer(context, UnwokenModel.Rank.PRIEST));
        event.registerEntityRenderer(UnwokenEntities.BELLWARDEN.get(),
                context -> new UnwokenRenderer(context, UnwokenModel.Rank.BELLWARDEN));
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(UnwokenModel.ACOLYTE, UnwokenLayers::acolyte);
        event.registerLayerDefinition(UnwokenModel.PRIEST, UnwokenLayers::priest);
        event.registerLayerDefinition(UnwokenModel.BELLWARDEN, UnwokenLayers::bellwarden);
    }

    /** The whiteout goes over the whole screen, HUD included. */
    private static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("binding", "unwoken_lift_wash"), LiftWash::render);
    }
}
