/*
 * Client-only wiring for the drifters. It binds each entity type to its renderer and each particle
 * type to its sprite provider, and adds three game-bus listeners for the engulf view. The register
 * methods read registered holders with get(), so they must run during their client registration
 * events, after the content registries are filled. Several hooks have empty bodies, so calling
 * them does nothing.
 */
package com.pelnovex.binding.viscera.drifters;

import com.pelnovex.binding.viscera.drifters.client.DrifterDropParticle;
import com.pelnovex.binding.viscera.drifters.client.EngulfedClient;
import com.pelnovex.binding.viscera.drifters.client.PhagocyteRenderer;
import com.pelnovex.binding.viscera.drifters.client.PustuleRenderer;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side Drifters bindings: renderers, particles and the engulf view listeners. */
public final class DriftersClientSetup {
    private DriftersClientSetup() {}

    /**
     * PustuleRenderer and PhagocyteRenderer are built per type through their constructor
     * references.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DrifterEntities.PUSTULE.get(), PustuleRenderer::new);
        event.registerEntityRenderer(DrifterEntities.PHAGOCYTE.get(), PhagocyteRenderer::new);
    }

    /**
     * Empty body: no layer definitions are registered here.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {}

    public static void clientSetup(FMLClientSetupEvent event) {}

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {}

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {}

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {}

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // Each sprite-set provider gets the particle's sprite set, so the bile and mucus particles
        // draw with their own textures.
        event.registerSpriteSet(DrifterParticles.PUSTULE_BILE.get(), DrifterDropParticle.BileProvider::new);
        event.registerSpriteSet(DrifterParticles.PHAGOCYTE_MUCUS.get(), DrifterDropParticle.MucusProvider::new);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {}

    /** Game-bus listeners for the engulf view: entity render, client tick and GUI layers. */
    public static void registerClientEvents() {
        // HIGHEST priority lets the engulf render handler see each living-entity render before
        // lower-priority listeners. The other two listeners use the default priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EngulfedClient::onRenderLivingPre);
        NeoForge.EVENT_BUS.addListener(EngulfedClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(EngulfedClient::onRenderGuiLayer);
    }
}
