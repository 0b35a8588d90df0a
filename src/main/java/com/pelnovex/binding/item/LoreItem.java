package com.pelnovex.binding.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A page of lore whose tooltip reads {@code lines} lines: {@code .tooltip} styled in {@code color},
 * then {@code .tooltip2} onward in dark grey. A foil page always glints.
 */
public class LoreItem extends Item {
    private final int lines;
    private final net.minecraft.ChatFormatting color;
    private final boolean foil;

    public LoreItem(Properties props, int lines, net.minecraft.ChatFormatting color, boolean foil) {
        super(props);
        this.lines = lines;
        this.color = color;
        this.foil = foil;
    }

    @Override
    public boolean isFoil(net.minecraft.world.item.ItemStack stack) {
        // A stack that glints for its own reasons still glints when foil is false.
        return foil || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // Keys run .tooltip, .tooltip2, .tooltip3 and on up to lines. With lines at 0 or below,
        // nothing is added.
        for (int n = 1; n <= lines; n++) {
            tip.add(Component
                    .translatable(getDescriptionId() + ".tooltip" + (n == 1 ? "" : String.valueOf(n)))
                    .withStyle(n == 1 ? color : ChatFormatting.DARK_GRAY));
        }
    }
}
