/*
 * Hooks the Servant into the client's startup events. Each entity type gets its renderer, each
 * model layer gets a body layer definition, and the whistle gets an item property that its model
 * can switch on. The remaining handlers take their events and do nothing. Each method is meant to
 * be handed to the matching event, and these run only on the client.
 */
package com.pelnovex.binding.servant;

import com.pelnovex.binding.servant.client.EyelingModel;
import com.pelnovex.binding.servant.client.EyelingRenderer;
import com.pelnovex.binding.servant.client.VoidwingModel;
import com.pelnovex.binding.servant.client.VoidwingRenderer;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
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
 * Client-only wiring for the Servant: entity renderers, model layers and the whistle's item
 * property.
 */
public final class ServantClientSetup {
    private ServantClientSetup() {
    }

    /**
     * Calls get on the deferred entity types, so this must run after entity types are registered,
     * which this event's timing provides.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ServantEntities.EYELING.get(), EyelingRenderer::new);
        event.registerEntityRenderer(ServantEntities.VOIDWING.get(), VoidwingRenderer::new);
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Binds each LAYER location to the function that builds its body layer; baking a layer
        // that has no definition here throws.
        event.registerLayerDefinition(EyelingModel.LAYER, EyelingModel::createBodyLayer);
        event.registerLayerDefinition(VoidwingModel.LAYER, VoidwingModel::createBodyLayer);
    }

    /**
     * The whistle's item model can pick an override with the binding:full predicate; stack.has
     * only checks that the component is present, so any FoldedWing counts, whatever it holds.
     */
    public static void clientSetup(FMLClientSetupEvent event) {
        // 1 when the whistle holds a folded Voidwing, 0 otherwise.
        ItemProperties.register(
                ServantItems.VOIDWING_WHISTLE.get(),
                ResourceLocation.fromNamespaceAndPath("binding", "full"),
                (stack, level, entity, seed) -> stack.has(ServantComponents.FOLDED.get()) ? 1.0F : 0.0F
        );
    }

    // --- Registration hooks with nothing to register yet. ---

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

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    /**
     * Unlike the others this takes no event and adds nothing to any bus.
     */
    public static void registerClientEvents() {
    }
}
