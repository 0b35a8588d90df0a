package com.pelnovex.binding.oldone.mother;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The still heart, the Mother's token, won when the Mother is beaten. It does nothing in the hand:
 * it is carried to the Great Bell and set into the Threefold Door's heart socket
 * ({@link com.pelnovex.binding.oldone.OldOneTokens}). Its tooltip says what it is.
 */
public class StillHeartItem extends Item {

    public StillHeartItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable(getDescriptionId() + ".tooltip").withStyle(ChatFormatting.DARK_RED));
    }
}
