package com.pelnovex.binding.client;

import com.pelnovex.binding.deep.MawGear;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * <p>Tooltip lines for the Maw's fang tools.</p>
 */
public final class MawTooltips {
    private MawTooltips() {
    }

    /** Inserts the fang power line just below the item name; the sword gets an extra line. */
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!MawGear.isFangTool(stack)) {
            return;
        }
        // Index 1 is just below the name. An empty tooltip list gets index 0 instead.
        int at = Math.min(1, event.getToolTip().size());
        event.getToolTip().add(at, Component.translatable("item.binding.maw_fang_tool.power")
                .withStyle(ChatFormatting.DARK_GREEN));
        if (stack.is(ModItems.MAW_FANG_SWORD.get())) {
            // Inserted at the same index after the power line, so the sword line ends up above it.
            event.getToolTip().add(at, Component.translatable("item.binding.maw_fang_sword.power")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }
}
