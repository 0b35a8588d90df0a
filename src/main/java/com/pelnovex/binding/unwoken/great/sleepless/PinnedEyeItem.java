/*
 * Defines the Pinned Eye item, whose only behaviour here is its tooltip: a category line, a
 * worn-in-slot line, then gift, price and lore lines looked up under keys built from the item's
 * own description id.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** The Pinned Eye, a charm relic. */
public class PinnedEyeItem extends Item {
    public PinnedEyeItem(Properties properties) {
        super(properties);
    }

    public static final double SIGHT = 32.0;

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("relic.binding.kind.artifact").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("relic.binding.worn", Component.translatable("relic.binding.slot.charm"))
                .withStyle(ChatFormatting.GRAY));
        // Keys are suffixes on getDescriptionId, so renaming the item's registry entry changes
        // which language entries are looked up; two gift lines, one price line, then lore, each
        // coloured by its role.
        tooltip.add(Component.translatable(getDescriptionId() + ".gift1").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable(getDescriptionId() + ".gift2").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable(getDescriptionId() + ".price1").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
