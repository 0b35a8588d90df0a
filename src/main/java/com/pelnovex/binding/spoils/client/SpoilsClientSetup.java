package com.pelnovex.binding.spoils.client;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.spoils.SpoilsEntities;
import com.pelnovex.binding.spoils.SpoilsItems;
import com.pelnovex.binding.spoils.client.armor.SpoilArmorLook;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.item.BowItem;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side setup for the spoils: entity renderers and layer
 * definitions (registered on the mod bus), and the reveal predicate
 * and outline colours (registered with the forge-bus listeners).
 */
public final class SpoilsClientSetup {
    private SpoilsClientSetup() {}

    /**
     * Renderers for the spoils' entities, registered on the mod bus.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SpoilsEntities.UNDERTOW.get(),
                UndertowRenderer::new);
        event.registerEntityRenderer(SpoilsEntities.WHIRLPOOL.get(),
                WhirlpoolRenderer::new);
        event.registerEntityRenderer(SpoilsEntities.GLYPH_RING.get(),
                GlyphRingRenderer::new);
        event.registerEntityRenderer(SpoilsEntities.WAVE.get(),
                WaveRenderer::new);
        event.registerEntityRenderer(SpoilsEntities.LASH.get(),
                LashRenderer::new);
    }

    public static void registerLayers(
            EntityRenderersEvent.RegisterLayerDefinitions event) {
        SpoilArmorLook.registerLayers(event);
    }

    /**
     * The bow's draw pose, as with the vanilla bow: "pull" is the
     * draw time in seconds (use ticks / 20), and "pulling" is 1.0
     * while the bow is being drawn.
     */
    public static void clientSetup(FMLClientSetupEvent event) {
        // The cast fails at client setup if this item is ever registered as something other than a
        // BowItem.
        BowItem bow = (BowItem) SpoilsItems.STOPPED_HOUR.get();
        // Only the stack actually in use animates, so a second copy in the other hand, or one
        // shown with no holder, stays at 0. For example, 30 ticks drawn gives 1.5.
        ItemProperties.register(bow, vanilla("pull"),
                (stack, level, holder, seed) -> holder != null && holder.getUseItem() == stack
                        ? (stack.getUseDuration(holder) - holder.getUseItemRemainingTicks()) / 20.0F
                        : 0.0F);
        // Both checks must hold; with no holder the bow renders undrawn.
        ItemProperties.register(bow, vanilla("pulling"),
                (stack, level, holder, seed) -> holder != null && holder.isUsingItem()
                        && holder.getUseItem() == stack ? 1.0F : 0.0F);
    }

    private static net.minecraft.resources.ResourceLocation vanilla(String path) {
        return net.minecraft.resources.ResourceLocation.withDefaultNamespace(path);
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // No item colour handlers.
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // No custom particle providers.
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        SpoilArmorLook.registerClientExtensions(event);
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
        // No menus.
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // No HUD overlays.
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // No keybinds.
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // No custom dimension effects.
    }

    /**
     * The forge-bus half: tooltips, ticks, player rendering, logout,
     * and the extra reveals with their outline colours.
     */
    public static void registerClientEvents() {
        // These go on the game event bus, unlike the handlers above, which are registered on the
        // mod bus.
        NeoForge.EVENT_BUS.addListener(SpoilsClient::onTooltip);
        NeoForge.EVENT_BUS.addListener(SpoilsClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SpoilsClient::onRenderPlayer);
        NeoForge.EVENT_BUS.addListener(SpoilsClient::onLogout);

        // Adds to the shared list in ClientHooks, so other reveal sources stay in effect alongside
        // this one.
        ClientHooks.EXTRA_REVEALS.add(SpoilsClient::sensed);
        // Outline colour for a revealed entity; -1 leaves it to others.
        ClientHooks.EXTRA_REVEAL_COLOURS.add(e -> SpoilsClient.hunts(e)
                ? HUNTER_OUTLINE
                : SpoilsClient.heard(e) ? HEARD_OUTLINE : -1);
    }

    /**
     * Plain 0xRRGGBB values that are never negative, so they cannot collide with the -1 that means
     * no colour. A hunted entity gets the hunter colour even if it is also heard.
     */
    private static final int HUNTER_OUTLINE = 0xe8b84a;
    private static final int HEARD_OUTLINE = 0x6ce0a0;
}
