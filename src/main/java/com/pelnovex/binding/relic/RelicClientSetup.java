package com.pelnovex.binding.relic;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.relic.client.CurioHeadRender;
import com.pelnovex.binding.relic.client.GazeLayer;
import com.pelnovex.binding.relic.client.RelicClient;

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

/**
 * Client-side wiring for the macabre relics.
 */
public final class RelicClientSetup {
    /**
     * Outline colours are plain 0xRRGGBB values with no alpha byte.
     */
    private static final int CROWN_OUTLINE = 0xB48CFF;
    private static final int WATCHFUL_OUTLINE = 0xE8C35A;

    private RelicClientSetup() {
    }

    /** Call from a mod-bus {@code EntityRenderersEvent.RegisterRenderers}. */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    }

    /** Call from a mod-bus {@code EntityRenderersEvent.RegisterLayerDefinitions}. */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    /** Call from a mod-bus {@code FMLClientSetupEvent}. */
    public static void clientSetup(FMLClientSetupEvent event) {
        // Both relics add a reveal predicate, so an entity is revealed if either one sees it.
        ClientHooks.EXTRA_REVEALS.add(RelicClient::crownSees);
        ClientHooks.EXTRA_REVEALS.add(RelicClient::watchfulSees);
        // Watchful is checked first, so an entity seen by both relics gets the watchful outline.
        // The result is -1 when neither relic sees it.
        ClientHooks.EXTRA_REVEAL_COLOURS.add(entity ->
                RelicClient.watchfulSees(entity) ? WATCHFUL_OUTLINE
                        : RelicClient.crownSees(entity) ? CROWN_OUTLINE
                        : -1);
        CurioHeadRender.register();
    }

    /** Call from a mod-bus {@code RegisterColorHandlersEvent.Item}. */
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    /** Call from a mod-bus {@code RegisterColorHandlersEvent.Block}. */
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    /** Call from a mod-bus {@code RegisterParticleProvidersEvent}. */
    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    /** Call from a mod-bus {@code RegisterClientExtensionsEvent}. */
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    /** Call from a mod-bus {@code RegisterMenuScreensEvent}. */
    public static void registerScreens(RegisterMenuScreensEvent event) {
    }

    /** Call from a mod-bus {@code RegisterGuiLayersEvent} (HUD overlays). */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The gaze overlay is drawn directly above the vanilla crosshair layer.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, GazeLayer.ID, GazeLayer::render);
    }

    /** Call from a mod-bus {@code RegisterKeyMappingsEvent} (keybinds). */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
    }

    /** Call from a mod-bus {@code RegisterDimensionSpecialEffectsEvent} (dimension rendering). */
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    /**
     * Subscribes the client handlers to the game bus.
     */
    public static void registerClientEvents() {
        // This is game-bus wiring, separate from the mod-bus registration methods above.
        RelicClient.register();
    }
}
