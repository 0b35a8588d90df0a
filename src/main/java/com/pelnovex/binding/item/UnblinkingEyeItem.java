/*
 * Marks a glinting item whose effect elsewhere depends only on whether a player has one:
 * carried(Player) checks the stack on the menu cursor and then every inventory slot, returning on
 * the first match. The tooltip is three fixed translated lines in gold and dark red.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class UnblinkingEyeItem extends Item {
    public UnblinkingEyeItem(Properties properties) { super(properties); }

    public static final double SIGHT = 32.0;

    /** Whether the player holds one on the cursor or anywhere in the inventory. */
    public static boolean carried(Player player) {
        // The cursor is checked first because a stack picked up in an open menu sits on the menu,
        // not in any inventory slot, so the slot scan alone would miss it.
        if (player.containerMenu != null && player.containerMenu.getCarried().is(ModItems.UNBLINKING_EYE.get()))
            return true;
        Inventory inv = player.getInventory();
        // The scan runs to getContainerSize, which in the vanilla Inventory also covers the armour
        // and offhand slots, so any equipped copy counts too.
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(ModItems.UNBLINKING_EYE.get())) return true;
        return false;
    }

    /**
     * Always glints, whatever the stack's components.
     */
    @Override public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.unblinking_eye.sight").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.binding.unblinking_eye.dark").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.binding.unblinking_eye.lore")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }
}
