/*
 * Static client-side registration hooks for the heart cluster: each takes one NeoForge client
 * event and registers the cluster's renderers or particle providers with it. The hooks act only
 * when a caller hands them their event. registerClientEvents is the odd one out: it takes no event
 * and attaches HeartClient's handlers directly to the game bus.
 */
package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.viscera.heart.client.FleshRiftRenderer;
import com.pelnovex.binding.viscera.heart.client.GreatHeartRenderer;
import com.pelnovex.binding.viscera.heart.client.HeartClient;
import com.pelnovex.binding.viscera.heart.client.HeartGlimmerParticle;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The heart cluster's client setup hooks. Every hook is safe to leave empty; the heart's renderers,
 * particles and client listeners register here in one known place.
 */
public final class HeartClientSetup {
    private HeartClientSetup() {
    }

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the core's block entity type to its renderer; only the core block carries that
        // entity, so shell blocks get no block-entity rendering from this.
        event.registerBlockEntityRenderer(HeartBlocks.GREAT_HEART_ENTITY.get(), GreatHeartRenderer::new);
        // Resolving these deferred holders with get() requires their registrations to have
        // completed before this event reaches the hook.
        event.registerEntityRenderer(HeartEntities.FLESH_RIFT.get(), FleshRiftRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    public static void clientSetup(FMLClientSetupEvent event) {
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet gives the provider the glimmer particle's sprite set, so each particle
        // can pick its texture from it.
        event.registerSpriteSet(HeartParticles.GLIMMER.get(), HeartGlimmerParticle.Provider::new);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    /** The heart's own client game-bus listeners. */
    public static void registerClientEvents() {
        // Unlike the hooks above, this needs no event; addListener picks which events reach each
        // method from the event type in its signature.
        NeoForge.EVENT_BUS.addListener(HeartClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(HeartClient::onRenderGui);
    }
}
