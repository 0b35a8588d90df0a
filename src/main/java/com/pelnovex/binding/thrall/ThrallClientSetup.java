/*
 * Client-only registration for the thrall. Each static method receives one client registration
 * event and binds something to it: the thrall entity to its renderer, the body model plus inner
 * and outer armor layers to their keys, and the orders menu type to its screen. It also adds the
 * thrall's reveal check to the shared client reveal list. The methods only hand over constructors
 * and factories, so nothing here runs per frame. The remaining handlers take their events and
 * register nothing.
 */
package com.pelnovex.binding.thrall;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.thrall.client.ThrallClient;
import com.pelnovex.binding.thrall.client.ThrallModel;
import com.pelnovex.binding.thrall.client.ThrallOrdersScreen;
import com.pelnovex.binding.thrall.client.ThrallRenderer;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-side registration for the thrall. */
public final class ThrallClientSetup {

    private ThrallClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ThrallRenderer::new serves as the factory the renderer system calls with its context
        // when building renderers.
        event.registerEntityRenderer(ThrallEntities.THRALL.get(), ThrallRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(ThrallModel.LAYER, ThrallModel::createBodyLayer);
        // Both armor definitions are built once, before registration, and the suppliers below
        // return the same built objects. They differ only in the vanilla deformation passed, so
        // the outer layer's cubes sit outside the inner layer's.
        var inner = ThrallModel.createArmorLayer(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        var outer = ThrallModel.createArmorLayer(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        event.registerLayerDefinition(ThrallModel.INNER_ARMOR, () -> inner);
        event.registerLayerDefinition(ThrallModel.OUTER_ARMOR, () -> outer);
    }

    /** Lets {@link ThrallClient} decide which entities are revealed. */
    public static void clientSetup(FMLClientSetupEvent event) {
        // FMLClientSetupEvent fires during loading, before any world is joined, so the check is in
        // the list by the time entities are rendered.
        ClientHooks.EXTRA_REVEALS.add(ThrallClient::revealed);
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {}

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {}

    public static void registerParticles(RegisterParticleProvidersEvent event) {}

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {}

    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Links the menu type to its screen constructor. When the server opens a THRALL_ORDERS
        // menu, the client builds a ThrallOrdersScreen for it.
        event.register(ThrallMenus.THRALL_ORDERS.get(), ThrallOrdersScreen::new);
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {}

    public static void registerClientEvents() {}
}
