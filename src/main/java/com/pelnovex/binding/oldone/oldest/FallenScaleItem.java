package com.pelnovex.binding.oldone.oldest;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The fallen scale, shed by the Oldest when it is beaten behind the Threefold Door. Its presence in
 * the item registry is what lets the Great Bell hold its rite. Its tooltip says what it is.
 */
public class FallenScaleItem extends Item {

    public FallenScaleItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable(getDescriptionId() + ".tooltip").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
