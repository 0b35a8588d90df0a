/*
 * Registers two listeners on the NeoForge game bus: one resets the learned tier state in
 * KnownTiers on logout, the other appends a gray translated hint to item tooltips, with one text
 * for the crownstone and a shared one for the three spire items.
 */
package com.pelnovex.binding.binding.client;

import com.pelnovex.binding.binding.crown.CrownBlocks;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Client-only hooks for binding tiers: clears the known tier on logout and
 *  adds a hint to the tooltips of the crownstone and the crown spires. */
public final class BindingTierClientSetup {
    private BindingTierClientSetup() {}

    public static void init(IEventBus modEventBus) {
        // On logout the known tier drops back to one and the tier learned from is cleared, so the
        // next session starts with higher bindings sealed.
        NeoForge.EVENT_BUS.addListener(KnownTiers::onLogOut);
        NeoForge.EVENT_BUS.addListener(BindingTierClientSetup::onTooltip);
    }

    private static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // The crownstone is checked first and the spires only in the else branch, so each tooltip
        // gets at most one hint line.
        if (stack.is((Item) CrownBlocks.CROWNSTONE_ITEM.get())) {
            event.getToolTip().add(Component.translatable("tooltip.binding.crownstone")
                    .withStyle(ChatFormatting.GRAY));
        } else if (stack.is((Item) CrownBlocks.IRISGLASS_SPIRE_ITEM.get())
                || stack.is((Item) CrownBlocks.FATHOM_SPIRE_ITEM.get())
                || stack.is((Item) CrownBlocks.HEARTSTRING_SPIRE_ITEM.get())) {
            event.getToolTip().add(Component.translatable("tooltip.binding.crown_spire")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
