package com.pelnovex.binding.oldone.dreamer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The sleeping pearl, the Dreamer's token, won when the Dreamer is beaten. It does nothing in the
 * hand: it is carried to the Great Bell and set into the Threefold Door's pearl socket
 * ({@link com.pelnovex.binding.oldone.OldOneTokens}). Its tooltip says what it is.
 */
public class SleepingPearlItem extends Item {

    public SleepingPearlItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable(getDescriptionId() + ".tooltip").withStyle(ChatFormatting.DARK_AQUA));
    }
}
