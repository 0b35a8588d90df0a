/*
 * Registers client-side rendering for the camp: a block entity renderer for the shared altar type
 * and an entity renderer for the rite tear. It also registers colour handlers that tint layer 0 of
 * the drowned altar block by the biome's water and its item by a fixed water colour. The other
 * handlers take their events but register nothing. Every method is static and keeps no state.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.camp.client.CultAltarRenderer;
import com.pelnovex.binding.camp.client.RiteTearRenderer;

import net.minecraft.client.renderer.BiomeColors;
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
 * Client-only registration, kept in its own class so renderer classes are only loaded on the
 * client.
 */
public final class CampClientSetup {
	private CampClientSetup() {
	}

	/**
	 * Both holders are resolved with get(), so this only works once the block entity and entity
	 * type registries have filled them.
	 */
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(CampBlocks.ALTAR_ENTITY.get(), CultAltarRenderer::new);
		event.registerEntityRenderer(CampEntities.RITE_TEAR.get(), RiteTearRenderer::new);
	}

	public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
	}

	public static void clientSetup(FMLClientSetupEvent event) {
	}

	public static void registerClientEvents() {
	}

	/**
	 * Item colours here carry a full alpha byte, 0xFF, ahead of the RGB value, and 0xFFFFFFFF is
	 * opaque white, which leaves the texture unchanged.
	 */
	public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
		// Tint 0 takes the default water colour; other layers are untinted.
		event.register(
				(stack, tint) -> tint == 0 ? 0xFF3F76E4 : 0xFFFFFFFF,
				CampBlocks.DROWNED_ALTAR_ITEM.get());
	}

	public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
		// This handler covers only the drowned altar block.
		event.register(
				(state, level, pos, tint) -> {
					// Any tint index other than 0 returns white, so that layer is drawn as
					// textured.
					if (tint != 0) {
						return 0xFFFFFFFF;
					}
					// Tint 0 follows the biome's water; with no level, the default water colour.
					return level != null && pos != null ? BiomeColors.getAverageWaterColor(level, pos)
							: 0x3F76E4;
				},
				CampBlocks.DROWNED_ALTAR.get());
	}

	public static void registerParticles(RegisterParticleProvidersEvent event) {
	}

	public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
	}

	public static void registerScreens(RegisterMenuScreensEvent event) {
	}

	public static void registerGuiLayers(RegisterGuiLayersEvent event) {
	}

	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
	}

	public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
	}
}
