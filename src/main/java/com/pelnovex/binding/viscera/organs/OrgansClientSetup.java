/*
 * Client-side registration handlers, each taking one NeoForge client event, bind the registered
 * entity and particle types to their renderers and particle providers. Every lookup goes through a
 * holder's get(), so these handlers must run only after the registries have filled.
 * registerClientEvents is different: it attaches the cerebrant's vision handlers to the game event
 * bus.
 */
package com.pelnovex.binding.viscera.organs;

import com.pelnovex.binding.viscera.organs.client.BellowsRenderer;
import com.pelnovex.binding.viscera.organs.client.CerebrantRenderer;
import com.pelnovex.binding.viscera.organs.client.CerebrantVisions;
import com.pelnovex.binding.viscera.organs.client.OrganParticleTypes;
import com.pelnovex.binding.viscera.organs.client.SynapseBoltRenderer;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client registration for the Viscera: entity renderers, particle providers and the
 * cerebrant's vision hooks.
 */
public final class OrgansClientSetup {

    /**
     * All members are static, so no instance is created.
     */
    private OrgansClientSetup() {
    }

    /**
     * Each entity type is paired with a renderer constructor, which the event calls with a
     * renderer context when it builds the renderer.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(OrganEntities.BELLOWS.get(), BellowsRenderer::new);
        event.registerEntityRenderer(OrganEntities.CEREBRANT.get(), CerebrantRenderer::new);
        event.registerEntityRenderer(OrganEntities.SYNAPSE_BOLT.get(), SynapseBoltRenderer::new);
    }

    /** Model layers — none registered. */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    /**
     * The handlers below take their events but register nothing.
     */
    public static void clientSetup(FMLClientSetupEvent event) {
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    /** Viscera particle factories. */
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet hands each provider the sprite set loaded for that particle type.
        event.registerSpriteSet(OrganParticles.BELLOWS_BREATH.get(), OrganParticleTypes.Breath.Provider::new);
        event.registerSpriteSet(OrganParticles.BELLOWS_SPORE.get(), OrganParticleTypes.Spore.Provider::new);
        event.registerSpriteSet(OrganParticles.SYNAPSE_SPARK.get(), OrganParticleTypes.Spark.Provider::new);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    /** Hooks the cerebrant's vision effects into the game event bus. */
    public static void registerClientEvents() {
        // These listeners go on NeoForge.EVENT_BUS, the game bus that fires tick, GUI, FOV and
        // camera events, and addListener infers each event type from the method's parameter.
        // Calling this twice would register every handler twice.
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(CerebrantVisions::onClientTick);
        bus.addListener(CerebrantVisions::onRenderGuiLayer);
        bus.addListener(CerebrantVisions::onComputeFov);
        bus.addListener(CerebrantVisions::onCameraAngles);
    }
}
