/*
 * Hooks the flesh tier's client side into NeoForge client events. The heart idol block entity gets
 * a renderer and the model layer gets its definition. The two particle types get sprite-set
 * providers. Game-bus listeners add tooltips and bloodsense reveals. The remaining handlers do
 * nothing.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.fleshtier.client.FleshTierClient;
import com.pelnovex.binding.fleshtier.client.FlyParticle;
import com.pelnovex.binding.fleshtier.client.HeartIdolModel;
import com.pelnovex.binding.fleshtier.client.HeartIdolRenderer;
import com.pelnovex.binding.fleshtier.client.MaggotParticle;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FleshTierClientSetup {
	private FleshTierClientSetup() {}

	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Calling get() works here because renderer registration happens after the block entity
		// registry is filled.
		event.registerBlockEntityRenderer(FleshBlocks.HEART_IDOL_ENTITY.get(), HeartIdolRenderer::new);
	}

	public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		// createLayer is passed as a supplier, so the model geometry is built only when the game
		// bakes layer definitions.
		event.registerLayerDefinition(HeartIdolModel.LAYER, HeartIdolModel::createLayer);
	}

	public static void clientSetup(FMLClientSetupEvent event) {}

	public static void registerItemColors(RegisterColorHandlersEvent.Item event) {}

	public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {}

	public static void registerParticles(RegisterParticleProvidersEvent event) {
		// Each provider is constructed with the sprite set loaded for its particle type.
		event.registerSpriteSet(FleshParticles.FLY.get(), FlyParticle.Provider::new);
		event.registerSpriteSet(FleshParticles.MAGGOT.get(), MaggotParticle.Provider::new);
	}

	public static void registerClientExtensions(RegisterClientExtensionsEvent event) {}

	public static void registerScreens(RegisterMenuScreensEvent event) {}

	public static void registerGuiLayers(RegisterGuiLayersEvent event) {}

	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {}

	public static void registerClientEvents() {
		// The tooltip listener goes on the game bus because tooltip events fire during play, not
		// during mod loading.
		NeoForge.EVENT_BUS.addListener(FleshTierClient::onTooltip);

		// Bloodsense reveals entities through the shared reveal hooks, tinted red
		ClientHooks.EXTRA_REVEALS.add(FleshTierClient::bloodsense);
		// Both hooks call the same check. So every entity that bloodsense reveals also gets the
		// red 0xC0182A tint, and this colour hook gives -1 for all other entities.
		ClientHooks.EXTRA_REVEAL_COLOURS.add(entity -> FleshTierClient.bloodsense(entity) ? 0xC0182A : -1);
	}
}
