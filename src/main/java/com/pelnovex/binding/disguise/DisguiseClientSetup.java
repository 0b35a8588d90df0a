/*
 * Handlers for client registration events. They register the carrion-fly particle provider, a GUI
 * layer drawn by SkinVignette and the corpse key mapping; the other registration handlers are left
 * empty. registerClientEvents adds game-bus listeners from DisguiseRender and DisguiseClient. It
 * also appends two callbacks to ClientHooks, which tie an entity's glow and glow colour to the
 * player that DisguiseRender.ownerOf returns for it.
 */
package com.pelnovex.binding.disguise;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.disguise.client.CarrionFlyParticle;
import com.pelnovex.binding.disguise.client.DisguiseClient;
import com.pelnovex.binding.disguise.client.DisguiseRender;
import com.pelnovex.binding.disguise.client.SkinVignette;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side registration for the disguise: particles, the worn-skin overlay,
 * the corpse key and the client event listeners.
 */
public final class DisguiseClientSetup {

	private DisguiseClientSetup() {}

	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {}

	public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {}

	public static void clientSetup(FMLClientSetupEvent event) {}

	public static void registerItemColors(RegisterColorHandlersEvent.Item event) {}

	public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {}

	public static void registerParticles(RegisterParticleProvidersEvent event) {
		// Each sprite set loaded for the CARRION_FLY type is handed to a new
		// CarrionFlyParticle.Provider, which builds the particles.
		event.registerSpriteSet(DisguiseRegistry.CARRION_FLY.get(), CarrionFlyParticle.Provider::new);
	}

	public static void registerClientExtensions(RegisterClientExtensionsEvent event) {}

	public static void registerScreens(RegisterMenuScreensEvent event) {}

	public static void registerGuiLayers(RegisterGuiLayersEvent event) {
		// Placing the layer above CAMERA_OVERLAYS makes the vignette draw after those overlays.
		// The id binding:worn_skin must be unique among GUI layers.
		event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
				ResourceLocation.fromNamespaceAndPath("binding", "worn_skin"), SkinVignette::render);
	}

	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		// The key shows up in the controls and reports presses only after it is registered here.
		event.register(DisguiseClient.CORPSE_KEY);
	}

	// a worn corpse glows, in the owner's reveal or team colour, whenever its owner would
	public static void registerClientEvents() {
		// HIGH priority lets onRenderPlayer run before listeners at normal priority, while
		// onScreenPre at LOWEST runs after the other listeners of its event.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, DisguiseRender::onRenderPlayer);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DisguiseRender::onScreenPre);
		NeoForge.EVENT_BUS.addListener(DisguiseRender::onScreenPost);
		NeoForge.EVENT_BUS.addListener(DisguiseRender::onFrame);
		NeoForge.EVENT_BUS.addListener(DisguiseClient::onClientTick);

		// This yields true only when the entity maps to an owner and the client would draw that
		// owner glowing; entities without an owner are left to other checks.
		ClientHooks.EXTRA_REVEALS.add(entity -> {
			Player owner = DisguiseRender.ownerOf(entity);
			return owner != null && Minecraft.getInstance().shouldEntityAppearGlowing(owner);
		});

		// -1 means no colour from this callback. If revealColor returns -1 for the owner, the
		// owner's team colour is used instead; otherwise the reveal colour wins.
		ClientHooks.EXTRA_REVEAL_COLOURS.add(entity -> {
			Player owner = DisguiseRender.ownerOf(entity);
			if (owner != null && Minecraft.getInstance().shouldEntityAppearGlowing(owner)) {
				int colour = ClientHooks.revealColor(owner);
				return colour != -1 ? colour : owner.getTeamColor();
			}
			return -1;
		});
	}
}
