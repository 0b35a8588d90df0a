/*
 * Gathers the client-side registration for the Old Ones into stateless static methods, one per
 * registration event. Each method first registers any Yog entries it owns itself, then passes the
 * same event on to the gate, dreamer and mother setups. Not every setup takes part in every event:
 * several methods call only the dreamer and mother setups. registerClientEvents takes no event; it
 * adds listeners to the game event bus directly, so the caller must invoke it.
 */
package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.client.FightMusic;
import com.pelnovex.binding.oldone.client.RewindOverlay;
import com.pelnovex.binding.oldone.dreamer.client.DreamerClientSetup;
import com.pelnovex.binding.oldone.mother.client.MotherClientSetup;
import com.pelnovex.binding.oldone.yog.client.GateClientSetup;
import com.pelnovex.binding.oldone.yog.client.YogClient;
import com.pelnovex.binding.oldone.yog.client.YogGlobeRenderer;
import com.pelnovex.binding.oldone.yog.client.YogRenderer;
import com.pelnovex.binding.oldone.yog.client.YogSnareRenderer;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side registration for the Old Ones: renderers, layers, colours,
 * particles, screens, overlays and listeners, passed on to the gate, dreamer
 * and mother setups.
 */
public final class OldOneClientSetup {

    private OldOneClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The Yog and its echo both use YogRenderer, so any change to that renderer affects both
        // entities.
        event.registerEntityRenderer(OldOneEntities.YOG_SOTHOTH.get(), YogRenderer::new);
        event.registerEntityRenderer(OldOneEntities.YOG_ECHO.get(), YogRenderer::new);
        event.registerEntityRenderer(OldOneEntities.YOG_GLOBE.get(), YogGlobeRenderer::new);
        event.registerEntityRenderer(OldOneEntities.YOG_SNARE.get(), YogSnareRenderer::new);
        // Passed on after the Yog renderers, so the gate, dreamer and mother setups add theirs to
        // the same event.
        GateClientSetup.registerRenderers(event);
        DreamerClientSetup.registerRenderers(event);
        MotherClientSetup.registerRenderers(event);
    }

    /**
     * Only the dreamer and mother setups supply layer definitions. Nothing for the Yog or the gate
     * is registered here.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        DreamerClientSetup.registerLayers(event);
        MotherClientSetup.registerLayers(event);
    }

    public static void clientSetup(FMLClientSetupEvent event) {
        DreamerClientSetup.clientSetup(event);
        MotherClientSetup.clientSetup(event);
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        DreamerClientSetup.registerItemColors(event);
        MotherClientSetup.registerItemColors(event);
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // Block colours are the only colour handlers that also go to the gate setup; item colours
        // skip it.
        GateClientSetup.registerBlockColors(event);
        DreamerClientSetup.registerBlockColors(event);
        MotherClientSetup.registerBlockColors(event);
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        DreamerClientSetup.registerParticles(event);
        MotherClientSetup.registerParticles(event);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        DreamerClientSetup.registerClientExtensions(event);
        MotherClientSetup.registerClientExtensions(event);
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
        DreamerClientSetup.registerScreens(event);
        MotherClientSetup.registerScreens(event);
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Placed above the vanilla camera overlays, so the rewind overlay is drawn on top of them.
        // The id binding:oldone_rewind names this layer.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("binding", "oldone_rewind"),
                RewindOverlay::render);
        // After the rewind overlay, the three setups add their own GUI layers to the same event.
        GateClientSetup.registerGuiLayers(event);
        DreamerClientSetup.registerGuiLayers(event);
        MotherClientSetup.registerGuiLayers(event);
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        DreamerClientSetup.registerKeyMappings(event);
        MotherClientSetup.registerKeyMappings(event);
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        DreamerClientSetup.registerDimensionEffects(event);
        MotherClientSetup.registerDimensionEffects(event);
    }

    /** Listeners on the game event bus: client ticks, render stages and fight music. */
    public static void registerClientEvents() {
        // RewindOverlay uses two listeners: one for each client tick and one for render stages.
        NeoForge.EVENT_BUS.addListener(RewindOverlay::onClientTick);
        NeoForge.EVENT_BUS.addListener(RewindOverlay::onRenderStage);
        NeoForge.EVENT_BUS.addListener(YogClient::onClientTick);
        // FightMusic likewise listens both to client ticks and to the game's music selection.
        NeoForge.EVENT_BUS.addListener(FightMusic::onClientTick);
        NeoForge.EVENT_BUS.addListener(FightMusic::onSelectMusic);
        // Hands FightMusic the Yog's music through YogClient::music.
        FightMusic.register(YogClient::music);
        // Each of the three setups then adds its own game-bus listeners, after the shared ones
        // above.
        GateClientSetup.registerClientEvents();
        DreamerClientSetup.registerClientEvents();
        MotherClientSetup.registerClientEvents();
    }
}
