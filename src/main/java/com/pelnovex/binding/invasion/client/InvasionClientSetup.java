/*
 * Wires the invasion client code into NeoForge. init takes the mod event bus, on which the entity
 * renderers and the noise-meter HUD layer are registered when those events fire. The tick,
 * fog-colour, fog-distance and logout handlers of InvasionClient go on the game event bus, which
 * drives all of that class's fog, particle and meter behaviour apart from drawing.
 */
package com.pelnovex.binding.invasion.client;

import com.pelnovex.binding.invasion.InvasionEntities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** Client wiring for the invasions: renderers, the noise-meter's HUD layer, and the fog/particle tick. */
public final class InvasionClientSetup {

	private InvasionClientSetup() {}

	/**
	 * Must be given the mod's own event bus; the game-bus listeners are added right away.
	 */
	public static void init(IEventBus modEventBus) {
		modEventBus.addListener(InvasionClientSetup::registerRenderers);
		modEventBus.addListener(InvasionClientSetup::registerGuiLayers);
		NeoForge.EVENT_BUS.addListener(InvasionClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(InvasionClient::onFogColor);
		NeoForge.EVENT_BUS.addListener(InvasionClient::onRenderFog);
		NeoForge.EVENT_BUS.addListener(InvasionClient::onLoggingOut);
	}

	private static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
		// The raw EntityType casts let each registry entry be passed to registerEntityRenderer
		// together with its renderer constructor.
		e.registerEntityRenderer((EntityType) InvasionEntities.EARTH_EYE.get(), EarthEyeRenderer::new);
		e.registerEntityRenderer((EntityType) InvasionEntities.POOL_ARM.get(), PoolArmRenderer::new);
		e.registerEntityRenderer((EntityType) InvasionEntities.POOL_LASH.get(), PoolLashRenderer::new);
		e.registerEntityRenderer((EntityType) InvasionEntities.GRAFTED_HEART.get(), GraftedHeartRenderer::new);
		e.registerEntityRenderer((EntityType) InvasionEntities.HEART_ROOT.get(), HeartRootRenderer::new);
		e.registerEntityRenderer((EntityType) InvasionEntities.SINGING_STAR.get(), SingingStarRenderer::new);
		e.registerEntityRenderer((EntityType) InvasionEntities.FALLING_STAR.get(), SingingStarRenderer.Falling::new);
	}

	private static void registerGuiLayers(RegisterGuiLayersEvent e) {
		// Places the noise meter directly above the vanilla hotbar layer under its own id.
		e.registerAbove(VanillaGuiLayers.HOTBAR, ResourceLocation.fromNamespaceAndPath("binding", "invasion_noise"),
				InvasionClient::renderNoise);
	}
}
