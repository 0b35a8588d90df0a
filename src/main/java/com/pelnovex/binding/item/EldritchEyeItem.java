package com.pelnovex.binding.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * An Eldritch Eye, torn from a socket of the End of Times. It is an offering and a crafting
 * piece; it always glints and tells where it came from.
 */
public class EldritchEyeItem extends Item {

    public EldritchEyeItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.eldritch_eye.lore")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }
}
