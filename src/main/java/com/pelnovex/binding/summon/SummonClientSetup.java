/*
 * Registers client-side rendering for the summoning content as each mod-bus registration event
 * arrives: the void obelisk's block entity renderer, the stage renderers handed off to
 * StageClientSetup, the skull flame particle, and a model property for the forbidden page. The
 * page's property is read from the rite string stored on the stack and mapped through PAGE_ART to
 * a small number.
 */
package com.pelnovex.binding.summon;

import com.pelnovex.binding.summon.client.VoidObeliskRenderer;
import com.pelnovex.binding.summon.heart.client.StageClientSetup;

import java.util.Map;

import net.minecraft.client.particle.FlameParticle;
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

/** Client-only setup for the summoning blocks and items, called from the mod bus. */
public final class SummonClientSetup {

    private SummonClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The get() call on the deferred holder needs the block entity type from SummonBlocks to
        // be registered before this renderer event fires.
        event.registerBlockEntityRenderer(SummonBlocks.VOID_OBELISK_ENTITY.get(), VoidObeliskRenderer::new);

        // Passes the same event on, so stage renderers are registered in this pass too.
        StageClientSetup.registerRenderers(event);

    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    public static void clientSetup(FMLClientSetupEvent event) {
        // The forbidden page's model is picked by its rite: the property is the
        // rite's art index divided by ten, or zero for no or an unknown rite.
        ItemProperties.register(
                SummonItems.FORBIDDEN_PAGE.get(),
                ResourceLocation.fromNamespaceAndPath("binding", "rite"),
                (stack, level, entity, seed) -> {
                    // Reads the rite id from the page's data component; a stack without it gives
                    // null.
                    String rite = stack.get(SummonComponents.PAGE.get());
                    // For example, "hound" maps to 4, so the property is 0.4; an unlisted rite
                    // falls back to 0 and reads 0.0, the same as no rite.
                    return rite == null ? 0.0F : PAGE_ART.getOrDefault(rite, 0) / 10.0F;
                });
    }

    /**
     * Keys must match the rite strings written to the page component; values from 1 to 7 keep the
     * property between 0.1 and 0.7.
     */
    private static final Map<String, Integer> PAGE_ART = Map.of(
            "severance", 1, "eyeling", 2, "voidwing", 3, "hound", 4,
            "broodtree", 5, "the_key", 6, "the_womb", 7);

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // Skull flames reuse the vanilla small-flame provider, drawn with this particle type's own
        // sprite set.
        event.registerSpriteSet(SummonParticles.SKULL_FLAME.get(), FlameParticle.SmallFlameProvider::new);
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

    public static void registerClientEvents() {
    }
}
