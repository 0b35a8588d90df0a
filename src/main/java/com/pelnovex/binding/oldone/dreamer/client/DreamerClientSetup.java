/*
 * Hooks the dreamer's client side into NeoForge. Each registration method receives its event as a
 * parameter and adds entity renderers, particle providers, two GUI layers or the hall's dimension
 * effects. registerClientEvents instead puts DreamerClient's per-tick, fog and fog-colour handlers
 * on the game event bus. It also hands FightMusic the music lookup.
 */
package com.pelnovex.binding.oldone.dreamer.client;

import com.pelnovex.binding.oldone.client.FightMusic;
import com.pelnovex.binding.oldone.dreamer.DreamerEntities;
import com.pelnovex.binding.oldone.dreamer.DreamerParticles;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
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
import net.neoforged.neoforge.common.NeoForge;

/** Client-only registration. */
public final class DreamerClientSetup {
    private DreamerClientSetup() {
    }

    /**
     * Each renderer is built by constructor reference when the renderer system asks for it, one
     * per entity type.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DreamerEntities.DREAMER.get(), DreamerRenderer::new);
        event.registerEntityRenderer(DreamerEntities.DREAM_CORD.get(), DreamCordRenderer::new);
        event.registerEntityRenderer(DreamerEntities.DREAMED.get(), DreamedRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    public static void clientSetup(FMLClientSetupEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    /**
     * Each provider gets the sprite set loaded for its particle type; the SHADOW provider is what
     * DreamerClient.fx reaches through createParticle.
     */
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(DreamerParticles.RIPPLE.get(), RippleParticle.Provider::new);
        event.registerSpriteSet(DreamerParticles.BUBBLE.get(), BubbleParticle.Provider::new);
        event.registerSpriteSet(DreamerParticles.SHADOW.get(), ShadowParticle.Provider::new);
        event.registerSpriteSet(DreamerParticles.SPRAY.get(), SprayParticle.Provider::new);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
    }

    /**
     * registerAbove draws each layer just over the named vanilla layer; the two ids must differ
     * from every other registered layer id.
     */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("binding", "dreamer_loudness"), HallOverlay::ripples);
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("binding", "dreamer_edges"), HallOverlay::edges);
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
    }

    /**
     * Sets SunkenHallEffects as the sky and fog look of any dimension whose type names the
     * SunkenHall.EFFECTS key.
     */
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(SunkenHall.EFFECTS, new SunkenHallEffects());
    }

    /**
     * These go on the game bus, which carries the client tick and viewport events; the listener's
     * event type comes from each method's parameter. DreamerClient.music returns null outside a
     * fight.
     */
    public static void registerClientEvents() {
        NeoForge.EVENT_BUS.addListener(DreamerClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(DreamerClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(DreamerClient::onFogColor);
        FightMusic.register(DreamerClient::music);
    }
}
