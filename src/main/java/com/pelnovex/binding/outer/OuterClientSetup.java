/*
 * Sets up client rendering for the outer content: entity renderers for the two mobs and the spit
 * projectile, model layer definitions for the two mob models, and sprite-based particle providers
 * for the two particle types. Each static method receives one event object and only adds
 * registrations to it. The entity and particle types are read from the OuterEntities and
 * OuterParticles holders through get(), so these handlers must run after those registry entries
 * are bound. The remaining handlers take their events without registering anything.
 */
package com.pelnovex.binding.outer;

import com.pelnovex.binding.outer.client.AngleSmokeParticle;
import com.pelnovex.binding.outer.client.BlackIchorParticle;
import com.pelnovex.binding.outer.client.HoundModel;
import com.pelnovex.binding.outer.client.HoundRenderer;
import com.pelnovex.binding.outer.client.YoungModel;
import com.pelnovex.binding.outer.client.YoungRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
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
 * Client registrations for the outer entities, their model layers and particles.
 */
public final class OuterClientSetup {

	private OuterClientSetup() {}

	/**
	 * The two mobs use their renderer constructors as providers, so a new renderer is built from
	 * each EntityRendererProvider.Context the client passes in.
	 */
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(OuterEntities.HOUND.get(), HoundRenderer::new);
		event.registerEntityRenderer(OuterEntities.YOUNG.get(), YoungRenderer::new);
		// Drawn as a thrown item, scaled up.
		event.registerEntityRenderer(OuterEntities.YOUNG_SPIT.get(),
				(EntityRendererProvider<YoungSpitEntity>) context ->
						new ThrownItemRenderer<>(context, 1.75f, false));
	}

	/**
	 * Binds each model's LAYER location to the method that builds its mesh, so the mob renderers
	 * can bake that layer from the entity model set.
	 */
	public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		event.registerLayerDefinition(HoundModel.LAYER, HoundModel::createBodyLayer);
		event.registerLayerDefinition(YoungModel.LAYER, YoungModel::createBodyLayer);
	}

	public static void clientSetup(FMLClientSetupEvent event) {}

	public static void registerItemColors(RegisterColorHandlersEvent.Item event) {}

	public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {}

	/**
	 * registerSpriteSet passes each provider constructor the sprite set loaded for that particle
	 * type, so each particle's textures come from its particle definition rather than from code.
	 */
	public static void registerParticles(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(OuterParticles.ANGLE_SMOKE.get(), AngleSmokeParticle.Provider::new);
		event.registerSpriteSet(OuterParticles.BLACK_ICHOR.get(), BlackIchorParticle.Provider::new);
	}

	public static void registerClientExtensions(RegisterClientExtensionsEvent event) {}

	public static void registerScreens(RegisterMenuScreensEvent event) {}

	public static void registerGuiLayers(RegisterGuiLayersEvent event) {}

	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {}

	public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {}

	public static void registerClientEvents() {}
}
