package com.pelnovex.binding.corpse;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Flaying Knife. It is a single knife, held one at a time; a kill made with it in the main
 * hand leaves the whole corpse behind (see {@link Flaying}), which the anatomy table can open.
 */
public class FlayingKnifeItem extends Item {

    public FlayingKnifeItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.flaying_knife.tooltip").withStyle(ChatFormatting.DARK_RED));
    }
}
