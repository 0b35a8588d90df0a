/*
 * Wires the sky kin client side into two event buses, and init must receive the mod bus. Renderer,
 * model layer and GUI layer registration go on the mod bus. Tick, movement input, sound and frame
 * listeners go on NeoForge.EVENT_BUS. The Chanter and Starwretch renderers bake ChanterModel.LAYER
 * and StarwretchModel.LAYER, so registerLayers must supply definitions under those same keys.
 */
package com.pelnovex.binding.backofsky.kin.client;

import com.pelnovex.binding.backofsky.kin.SkyKinEntities;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers the sky kin renderers, model layers and the drowsy overlay, which
 * sits above the camera overlays, plus the client tick and sound listeners.
 */
public final class SkyKinClientSetup {

    private SkyKinClientSetup(){}

    public static void init(IEventBus mod){
        mod.addListener(SkyKinClientSetup::registerRenderers);
        mod.addListener(SkyKinClientSetup::registerLayers);
        mod.addListener(SkyKinClientSetup::registerGuiLayers);
        // DrowsyOverlay::tick and SkyKinLoops::tick both listen to ClientTickEvent.Post. Each one
        // checks on its own whether the player is held by a Welter.
        NeoForge.EVENT_BUS.addListener(DrowsyOverlay::tick);
        // DrowsyOverlay::input receives MovementInputUpdateEvent and can zero the player's
        // movement before it is applied.
        NeoForge.EVENT_BUS.addListener(DrowsyOverlay::input);
        NeoForge.EVENT_BUS.addListener(SkyKinLoops::tick);
        NeoForge.EVENT_BUS.addListener(SkyKinLoops::muffle);
        NeoForge.EVENT_BUS.addListener(WelterFilm::frame);
        NeoForge.EVENT_BUS.addListener(WelterFilm::afterRider);
        NeoForge.EVENT_BUS.addListener(WelterFilm::afterEntities);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event){
        // Each renderer factory runs with the renderer context, and ChanterRenderer bakes its
        // model layer at that point.
        event.registerEntityRenderer(SkyKinEntities.CHANTER.get(), ChanterRenderer::new);
        event.registerEntityRenderer(SkyKinEntities.WELTER.get(), WelterRenderer::new);
        event.registerEntityRenderer(SkyKinEntities.STARWRETCH.get(), StarwretchRenderer::new);
        // The thrown star ember uses the stock thrown item renderer at 0.75 scale, with the true
        // flag drawing it fullbright.
        event.registerEntityRenderer(SkyKinEntities.THROWN_STAR_EMBER.get(),
                context -> new ThrownItemRenderer<>(context, 0.75f, true));
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event){
        // The definitions are keyed by the same LAYER constants the renderers bake. A renamed key
        // here must also change in the model class.
        event.registerLayerDefinition(ChanterModel.LAYER, ChanterModel::createBodyLayer);
        event.registerLayerDefinition(StarwretchModel.LAYER, StarwretchModel::createBodyLayer);
    }

    private static void registerGuiLayers(RegisterGuiLayersEvent event){
        // The drowsy band is placed directly above the vanilla camera overlays in the GUI layer
        // order, under the id binding:skykin_drowsy.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("binding", "skykin_drowsy"),
                DrowsyOverlay::render);
    }
}
