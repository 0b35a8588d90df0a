package com.pelnovex.binding.viscera.abyss;

import com.pelnovex.binding.viscera.abyss.client.GutwyrmRenderer;
import com.pelnovex.binding.viscera.abyss.client.KidneyStoneRenderer;
import com.pelnovex.binding.viscera.abyss.client.StonebearerRenderer;

import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-only hooks for the Abyss. Only the entity renderers are wired so far; the other handlers are empty.
 * Each handler lives in its own static method so that server-side code never touches client classes.
 */
public final class AbyssClientSetup {
    /**
     * Holds only static hooks; never instantiated.
     */
    private AbyssClientSetup() {}

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The .get() calls need the entity types already registered, which is true by the time
        // this event fires. Each factory is called per renderer context, not per entity.
        event.registerEntityRenderer(AbyssEntities.GUTWYRM.get(), GutwyrmRenderer::new);
        event.registerEntityRenderer(AbyssEntities.STONEBEARER.get(), StonebearerRenderer::new);
        event.registerEntityRenderer(AbyssEntities.KIDNEY_STONE.get(), KidneyStoneRenderer::new);
    }

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void clientSetup(FMLClientSetupEvent event) {
    }

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    /** Called cross-class from a {@code MOD}-bus client setup event. */
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    /** Called cross-class from the client-setup path. */
    public static void registerClientEvents() {
    }
}
