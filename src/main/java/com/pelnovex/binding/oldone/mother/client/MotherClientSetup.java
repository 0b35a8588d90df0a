/*
 * Connects the mother content to the client. It binds each mother entity type to its renderer and
 * registers the broodling model layer. It adds a "spent" item property, the mother GUI overlay and
 * the womb dimension effects. Game-bus listeners are attached separately through
 * registerClientEvents, which is not driven by an event argument, so it must be called from
 * client-only startup code. Several hooks are present with empty bodies.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.pelnovex.binding.oldone.client.FightMusic;
import com.pelnovex.binding.oldone.mother.MotherEntities;
import com.pelnovex.binding.oldone.mother.MotherItems;
import com.pelnovex.binding.oldone.mother.WombRealm;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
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

/** Client wiring: renderers, layers, item properties, the overlay, dimension effects and client listeners. */
public final class MotherClientSetup {
    private MotherClientSetup() {}

    /** Renderer per registered entity. */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer constructor is passed as a provider and only runs when the renderer is
        // built, so the entity types only need to be registered by then.
        event.registerEntityRenderer(MotherEntities.MOTHER.get(), MotherRenderer::new);
        event.registerEntityRenderer(MotherEntities.MOTHER_CORD.get(), MotherCordRenderer::new);
        event.registerEntityRenderer(MotherEntities.BIRTH_SAC.get(), BirthSacRenderer::new);
        event.registerEntityRenderer(MotherEntities.BROODLING.get(), BroodlingRenderer::new);
        event.registerEntityRenderer(MotherEntities.WOMB_WOUND.get(), WombRiftRenderer::new);
        event.registerEntityRenderer(MotherEntities.WOMB_COCOON.get(), WombCocoonRenderer::new);
        event.registerEntityRenderer(MotherEntities.AFTERBIRTH.get(), AfterbirthRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // BroodlingRenderer bakes this layer in its constructor, so the definition has to be
        // registered for that bake to find it.
        event.registerLayerDefinition(BroodlingModel.LAYER, BroodlingModel::createBodyLayer);
    }

    /**
     * The property reads 1 while the holding player has the brood sac's item on cooldown. It reads
     * 0 for any holder that is not a player, including when there is no holder.
     */
    public static void clientSetup(FMLClientSetupEvent event) {
        // "spent" is 1 while the holding player has the brood sac on cooldown.
        ItemProperties.register(MotherItems.BROOD_SAC.get(),
                ResourceLocation.fromNamespaceAndPath("binding", "spent"),
                (stack, level, holder, seed) -> holder instanceof Player p
                        && p.getCooldowns().isOnCooldown(stack.getItem()) ? 1f : 0f);
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
    }

    /** The mother overlay, above the camera overlays. */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Registered above the camera overlays, so the overlay is drawn after them.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("binding", "mother"), MotherOverlay::render);
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Binds the womb's effects key to the fog and sky behaviour in WombEffects.
        event.register(WombRealm.EFFECTS, new WombEffects());
    }

    /** Game-bus listeners and the fight music source. */
    public static void registerClientEvents() {
        // These go on the game event bus, unlike the registration methods above, which take
        // mod-bus events.
        NeoForge.EVENT_BUS.addListener(MotherClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(MotherClient::onPlaySound);
        NeoForge.EVENT_BUS.addListener(WombEffects::onRenderFog);
        NeoForge.EVENT_BUS.addListener(WombEffects::onFogColor);
        NeoForge.EVENT_BUS.addListener(CreepLayer::onRenderLiving);
        // The supplier returns the fight theme only while MotherClient's fight flag is set and
        // null otherwise.
        FightMusic.register(MotherClient::music);
    }
}
