/*
 * Wires up the client side of the horrors. It binds each entity type to its renderer and each
 * model layer to its body-layer definition, and adds three HorrorsClient listeners to the game
 * event bus. Several handlers accept their events and do nothing. The entity types are read
 * through HorrorEntities holders, so the renderer hook has to run after registration has filled
 * them.
 */
package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.viscera.horrors.client.AmalgamModel;
import com.pelnovex.binding.viscera.horrors.client.AmalgamRenderer;
import com.pelnovex.binding.viscera.horrors.client.HorrorsClient;
import com.pelnovex.binding.viscera.horrors.client.SkinlessModel;
import com.pelnovex.binding.viscera.horrors.client.SkinlessRenderer;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client registration for the horrors: renderers, model layers and client listeners. */
public final class HorrorsClientSetup {
    private HorrorsClientSetup() {}

    /**
     * Calling get on each holder requires the entity types to be registered already. The renderer
     * constructors are passed as factories and run later, when renderers are built.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HorrorEntities.AMALGAM.get(), AmalgamRenderer::new);
        event.registerEntityRenderer(HorrorEntities.SKINLESS.get(), SkinlessRenderer::new);
    }

    /**
     * Each LAYER location is paired with the method that builds its mesh. The renderers can only
     * bake their models from layers registered here.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(AmalgamModel.LAYER, AmalgamModel::createBodyLayer);
        event.registerLayerDefinition(SkinlessModel.LAYER, SkinlessModel::createBodyLayer);
    }

    /**
     * The body is empty, so receiving this and the next five events does nothing for the horrors.
     */
    public static void clientSetup(FMLClientSetupEvent event) {
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    /** Client-side game event listeners. */
    public static void registerClientEvents() {
        // These go to the game bus, not the mod bus, because ticks, FOV and GUI layers are in-game
        // events.
        NeoForge.EVENT_BUS.addListener(HorrorsClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(HorrorsClient::onComputeFov);
        NeoForge.EVENT_BUS.addListener(HorrorsClient::onRenderGuiLayer);
    }
}
