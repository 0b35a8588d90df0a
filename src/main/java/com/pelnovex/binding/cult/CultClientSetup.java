/*
 * Wires the client side of the six cultist entities, an acolyte and a priest for each of the three
 * cults. registerRenderers binds each entity type to a CultistRenderer factory, and registerLayers
 * supplies the layer definition for each CultistModel key those renderers use. The two methods
 * must stay in step, with one registration each for the same six keys. The other hooks accept
 * their events but register nothing, and the private constructor keeps the class from being
 * instantiated.
 */
package com.pelnovex.binding.cult;

import com.pelnovex.binding.cult.client.CultistLayers;
import com.pelnovex.binding.cult.client.CultistModel;
import com.pelnovex.binding.cult.client.CultistRenderer;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client entity renderers and layer-definition bindings for every cultist:
 * an acolyte and a priest per cult.
 */
public final class CultClientSetup {

    private CultClientSetup() {
    }

    /**
     * This takes the client setup event and does no work with it, and the other empty hooks below
     * follow the same pattern for their own events.
     */
    public static void clientSetup(FMLClientSetupEvent event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    /**
     * Each lambda is a factory that runs later, whenever renderers are built from a context, not
     * during this call. The fourth argument is true for the priest types and false for the acolyte
     * types, and the last string is the entity's lowercase name.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CultEntities.WATCHFUL_ACOLYTE.get(),
                context -> new CultistRenderer(context, CultistModel.WATCHFUL_ACOLYTE, Cult.WATCHFUL, false,
                        "watchful_acolyte"));
        event.registerEntityRenderer(CultEntities.WATCHFUL_PRIEST.get(),
                context -> new CultistRenderer(context, CultistModel.WATCHFUL_PRIEST, Cult.WATCHFUL, true,
                        "watchful_priest"));
        event.registerEntityRenderer(CultEntities.DROWNED_ACOLYTE.get(),
                context -> new CultistRenderer(context, CultistModel.DROWNED_ACOLYTE, Cult.DROWNED, false,
                        "drowned_acolyte"));
        event.registerEntityRenderer(CultEntities.DROWNED_PRIEST.get(),
                context -> new CultistRenderer(context, CultistModel.DROWNED_PRIEST, Cult.DROWNED, true,
                        "drowned_priest"));
        event.registerEntityRenderer(CultEntities.FLESH_WED_ACOLYTE.get(),
                context -> new CultistRenderer(context, CultistModel.FLESH_WED_ACOLYTE, Cult.FLESH_WED, false,
                        "flesh_wed_acolyte"));
        event.registerEntityRenderer(CultEntities.FLESH_WED_PRIEST.get(),
                context -> new CultistRenderer(context, CultistModel.FLESH_WED_PRIEST, Cult.FLESH_WED, true,
                        "flesh_wed_priest"));
    }

    /**
     * The method references defer building each layer definition until the event calls them. A
     * model key used in registerRenderers without an entry here would have no definition
     * registered for it.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CultistModel.WATCHFUL_ACOLYTE, CultistLayers::watchfulAcolyte);
        event.registerLayerDefinition(CultistModel.WATCHFUL_PRIEST, CultistLayers::watchfulPriest);
        event.registerLayerDefinition(CultistModel.DROWNED_ACOLYTE, CultistLayers::drownedAcolyte);
        event.registerLayerDefinition(CultistModel.DROWNED_PRIEST, CultistLayers::drownedPriest);
        event.registerLayerDefinition(CultistModel.FLESH_WED_ACOLYTE, CultistLayers::fleshWedAcolyte);
        event.registerLayerDefinition(CultistModel.FLESH_WED_PRIEST, CultistLayers::fleshWedPriest);
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    /**
     * Unlike its neighbours, this method takes no event, and its body is empty, so calling it
     * registers no handlers.
     */
    public static void registerClientEvents() {
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
    }

    /**
     * The body is empty, so the cult code contributes no dimension special effects.
     */
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }
}
