/*
 * Client-side wiring for the gear items. clientSetup attaches item model predicates so the
 * marrowbone bow and crossbow, the sinew rod and the beating heart switch models by use time,
 * charge state, an active hook, or the beat of game time. registerClientEvents adds the tooltip
 * handler to the game event bus. Each predicate returns a float that the item's model overrides
 * compare against their thresholds, and 0 leaves the base model.
 */
package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.viscera.gear.client.GearClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only wiring: entity renderers, model layers, and item model properties.
 */
public final class GearClientSetup {

    private GearClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    public static void clientSetup(FMLClientSetupEvent event) {
        // ---- Marrowbone bow: vanilla predicates. ----

        Item bow = GearItems.MARROWBONE_BOW.get();
        // Pull is elapsed use ticks (use duration minus remaining ticks) divided by 20, so a
        // one-second draw reads 1.0; after 10 ticks it reads 10/20 = 0.5. It reads 0 whenever the
        // entity isn't using this exact stack.
        ItemProperties.register(bow, vanilla("pull"), (stack, level, entity, seed) -> {
            if (entity == null || entity.getUseItem() != stack) return 0.0f;
            return (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / 20.0f;
        });
        ItemProperties.register(bow, vanilla("pulling"), (stack, level, entity, seed) ->
                entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0f : 0.0f);

        // ---- Marrowbone crossbow: loading progress, then the charged models. ----

        Item crossbow = GearItems.MARROWBONE_CROSSBOW.get();
        // Loading progress as a fraction of the charge time; Math.max keeps the divisor at 1 or
        // more, so a zero charge duration can't divide by zero. For example, 12 elapsed ticks of a
        // 25-tick charge gives 0.48. Once charged, pull drops to 0 and the charged predicate picks
        // the model.
        ItemProperties.register(crossbow, vanilla("pull"), (stack, level, entity, seed) -> {
            if (entity == null || CrossbowItem.isCharged(stack)) return 0.0f;
            int duration = Math.max(1, CrossbowItem.getChargeDuration(stack, entity));
            return (float)(stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / duration;
        });
        ItemProperties.register(crossbow, vanilla("pulling"), (stack, level, entity, seed) ->
                entity != null && entity.isUsingItem() && entity.getUseItem() == stack
                        && !CrossbowItem.isCharged(stack) ? 1.0f : 0.0f);
        ItemProperties.register(crossbow, vanilla("charged"), (stack, level, entity, seed) ->
                CrossbowItem.isCharged(stack) ? 1.0f : 0.0f);
        // Reads 1 only when the loaded projectiles include a firework rocket; a stack with no
        // charged-projectiles component reads 0.
        ItemProperties.register(crossbow, vanilla("firework"), (stack, level, entity, seed) -> {
            ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
            return projectiles != null && projectiles.contains(Items.FIREWORK_ROCKET)
                    ? 1.0f : 0.0f;
        });

        // ---- Sinew fishing rod: the cast model. ----

        ItemProperties.register(GearItems.SINEW_FISHING_ROD.get(), vanilla("cast"),
                (stack, level, entity, seed) -> {
                    // Reads 1 only for a player with a hook out. The offhand rod counts only when
                    // the main hand holds no FishingRodItem, so with rods in both hands only the
                    // main-hand one shows as cast.
                    if (!(entity instanceof Player player) || player.fishing == null) return 0.0f;
                    boolean main = player.getMainHandItem() == stack;
                    boolean off = player.getOffhandItem() == stack
                            && !(player.getMainHandItem().getItem() instanceof FishingRodItem);
                    return main || off ? 1.0f : 0.0f;
                });

        // ---- Beating heart: the model follows the beat. ----

        ResourceLocation beat = ResourceLocation.fromNamespaceAndPath("binding", "beat");
        // Without a level (as in some GUI rendering) it falls back to the client's current level,
        // and reads 0 before one is loaded. beat() is strong at ticks 0–1 of every 20, which
        // includes the tick on which the held heart plays its sound.
        ItemProperties.register(GearItems.BEATING_HEART.get(), beat, (stack, level, entity, seed) -> {
            ClientLevel world = level != null ? level : Minecraft.getInstance().level;
            return world == null ? 0.0f : BeatingHeartItem.beat(world.getGameTime());
        });
    }

    /**
     * These ids are in the minecraft namespace, so model files use the same predicate names as the
     * vanilla bow, crossbow and rod.
     */
    private static ResourceLocation vanilla(String property) {
        return ResourceLocation.withDefaultNamespace(property);
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
    }

    /** Client game-bus handlers: the tooltip listener. */
    public static void registerClientEvents() {
        NeoForge.EVENT_BUS.addListener(GearClient::onTooltip);
    }
}
