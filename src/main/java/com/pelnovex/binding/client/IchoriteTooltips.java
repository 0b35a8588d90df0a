/*
 * Tooltip handler that adds ichorite lines just below the item name when IchoriteGear marks the
 * stack as a digger or a blade.
 */
package com.pelnovex.binding.client;

import com.pelnovex.binding.blood.IchoriteGear;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds the ichorite tool and blade lines right below the item name.
 */
public final class IchoriteTooltips {
    private IchoriteTooltips() {}

    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Index 1 is just below the name, or 0 if the tooltip is empty. Because each line is
        // inserted at the same index, later lines land above earlier ones: on a stack that is
        // both, the order is blade power, sever, tool power.
        int at = Math.min(1, event.getToolTip().size());
        if (IchoriteGear.isDigger(stack)) {
            event.getToolTip().add(at, Component.translatable("item.binding.ichorite_tool.power")
                    .withStyle(ChatFormatting.GOLD));
        }
        if (IchoriteGear.isBlade(stack)) {
            event.getToolTip().add(at, Component.translatable("item.binding.ichorite_blade.sever")
                    .withStyle(ChatFormatting.DARK_RED));
            event.getToolTip().add(at, Component.translatable("item.binding.ichorite_blade.power")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }
}
