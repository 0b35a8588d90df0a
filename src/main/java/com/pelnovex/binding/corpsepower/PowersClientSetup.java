/*
 * Client-side registration for corpse powers: each public method takes one registration event and
 * registers this feature's pieces into it. The entity renderer binds the Kept Moment entity to its
 * renderer. Two HUD layers in the binding namespace draw the held power's readout and the skin
 * bubble. registerClientEvents puts the tick, logout, sound and muffle listeners of PowersClient
 * and SkinMoments on the NeoForge game bus and adds the Echo reveal predicate to the shared client
 * hooks.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.corpsepower.client.KeptMomentRenderer;
import com.pelnovex.binding.corpsepower.client.PowersClient;
import com.pelnovex.binding.corpsepower.client.PowersHud;
import com.pelnovex.binding.corpsepower.client.SkinMoments;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only registration for corpse powers: the Kept Moment renderer, the HUD
 * layers and the client-side listeners.
 */
public final class PowersClientSetup {
    private PowersClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // get() on the KEPT_MOMENT holder needs the entity type to be registered already, which it
        // is by the time renderer registration fires.
        event.registerEntityRenderer(
                PowerEntities.KEPT_MOMENT.get(), KeptMomentRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    public static void clientSetup(FMLClientSetupEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // No block-colour hooks are registered here.
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // No particles are registered here.
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
    }

    /**
     * Both layer ids sit in the binding namespace and are placed relative to vanilla layers, so
     * their draw order depends on those anchors rather than on the order of these calls.
     */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The held power's readout, below the chat.
        event.registerBelow(VanillaGuiLayers.CHAT, ResourceLocation.fromNamespaceAndPath(
                "binding", "corpse_power"), PowersHud::render);
        // The skin's bubble, above the camera overlays.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, ResourceLocation.fromNamespaceAndPath(
                "binding", "skin_bubble"), SkinMoments::renderBubble);
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
    }

    /**
     * Registers the NeoForge-bus client listeners and adds the Echo's reveal
     * predicate to {@link ClientHooks#EXTRA_REVEALS}.
     */
    public static void registerClientEvents() {
        // With addListener and a method reference, each listener's parameter type decides which
        // event it receives.
        NeoForge.EVENT_BUS.addListener(PowersClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(PowersClient::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(PowersClient::onSound);
        // SkinMoments keeps its own tick and logout listeners, separate from PowersClient's, to go
        // with the bubble layer registered above.
        NeoForge.EVENT_BUS.addListener(SkinMoments::onClientTick);
        NeoForge.EVENT_BUS.addListener(SkinMoments::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(SkinMoments::muffle);
        // Echo's predicate goes into the ClientHooks collection, not onto the event bus, so it
        // runs wherever that collection is consulted.
        ClientHooks.EXTRA_REVEALS.add(PowersClient::echoReveals);
    }
}
