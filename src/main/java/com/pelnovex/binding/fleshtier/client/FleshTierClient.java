/*
 * Decides on the client which living entities glow under the Blood Sight effect, and adds
 * flesh-tier lines to item tooltips. bloodsense is asked once per entity, so it works out the
 * viewing player's sight radius once per player tick and keeps it in two static fields that every
 * later call in that tick reads. onTooltip checks the stack in a fixed order: a shed curse, then
 * the heart idol, then player-dependent hints for the hollow corpse or organ items. The first
 * match returns early, so one stack gets only one kind of hint.
 */
package com.pelnovex.binding.fleshtier.client;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.fleshtier.FleshBindings;
import com.pelnovex.binding.fleshtier.FleshBlocks;
import com.pelnovex.binding.fleshtier.FleshEffects;
import com.pelnovex.binding.fleshtier.ShedCurse;
import com.pelnovex.binding.item.OrganItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Client-side knowledge: which entities project the Blood Sight glow, and the
 * flesh-only tooltip lines.
 */
public final class FleshTierClient {
    private FleshTierClient() {
    }

    // Bloodsense range, computed once per tick and reused for every entity.
    private static int sightCheckedAt = -1;
    /**
     * Glow radius in blocks for the tick stored in sightCheckedAt; 0 means the player has no Blood
     * Sight and nothing glows.
     */
    private static double sightRange;

    /**
     * Blood Sight: while the effect runs, wounded living beings glow. The radius
     * grows with the amplifier: 16/24/32 blocks.
     */
    public static boolean bloodsense(Entity entity) {
        Player me = Minecraft.getInstance().player;
        if (me == null || entity == me || !(entity instanceof LivingEntity living)
                || entity instanceof ArmorStand) {
            return false;
        }
        // Recomputes only when the player's tick count moves on. Amplifier 0 gives 16, 1 gives 24,
        // and 2 or higher is capped at 32.
        if (me.tickCount != sightCheckedAt) {
            sightCheckedAt = me.tickCount;
            MobEffectInstance sight = me.getEffect(FleshEffects.BLOODSENSE);
            sightRange = sight == null ? 0 : 16.0 + 8.0 * Math.min(sight.getAmplifier(), 2);
        }
        if (sightRange <= 0 || !living.isAlive()
                || living.getHealth() >= living.getMaxHealth()) {
            return false;
        }
        // Comparing squared distances avoids a square root; at radius 24 an entity glows only when
        // its squared distance is under 576.
        return me.distanceToSqr(entity) < sightRange * sightRange;
    }

    /** Adds contextual lines to flesh-tier tooltips. */
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> tip = event.getToolTip();
        // Index 0 for an empty tooltip, otherwise 1. Lines inserted at the same index push earlier
        // ones down, so they end up in reverse order of the add calls.
        int at = Math.min(1, tip.size()); // just under the item name

        ShedCurse shed = ShedCurse.of(stack);
        if (shed != null) {
            Binding binding = shed.binding();
            Component name = binding == null
                    ? Component.literal("?")
                    : binding.name(shed.level()).withStyle(ChatFormatting.RED);
            // Because each add lands at the same index, the curse name line ends up on top, then
            // the burn line, then this warning.
            tip.add(at, Component.translatable("tooltip.binding.shed_curse.warning")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            tip.add(at, Component.translatable("tooltip.binding.shed_curse.burn")
                    .withStyle(ChatFormatting.GRAY));
            tip.add(at, Component.translatable("tooltip.binding.shed_curse", name)
                    .withStyle(ChatFormatting.DARK_RED));
            return;
        }

        if (stack.is(FleshBlocks.HEART_IDOL_ITEM.get())) {
            tip.add(Component.translatable("tooltip.binding.heart_idol")
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.translatable("tooltip.binding.heart_idol.2")
                    .withStyle(ChatFormatting.DARK_RED));
            return;
        }

        // The remaining hints depend on the viewing player.
        Player player = event.getEntity();
        if (player == null) return;

        if (stack.is(CorpseItems.HOLLOW_CORPSE.get())) {
            // Name the flesh curse the player currently carries.
            Binding raw = fleshCurseOn(player);
            if (raw != null) {
                tip.add(at, Component.translatable("tooltip.binding.shed_curse.hint",
                        raw.name().withStyle(ChatFormatting.RED))
                        .withStyle(ChatFormatting.GOLD));
            }
        } else if (stack.getItem() instanceof OrganItem && FleshBindings.cravesFlesh(player)) {
            tip.add(Component.translatable("tooltip.binding.organ.eat_raw")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** The active flesh curse the player carries, if any. */
    @Nullable
    private static Binding fleshCurseOn(Player player) {
        // Takes the first match in the order Bindings.all returns, and checks only the first
        // listed effect of each curse.
        for (Binding binding : Bindings.all()) {
            if (binding.flesh() && binding.curse()
                    && player.hasEffect(binding.effects().get(0).effect())) {
                return binding;
            }
        }
        return null;
    }
}
