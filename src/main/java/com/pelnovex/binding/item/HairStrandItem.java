/*
 * Item carrying an owner's name and UUID as data components: of() builds such a stack, ownerName
 * and ownerId read them back, and the tooltip shows the owner or a "nobody" line.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A strand of hair carrying its owner's name and UUID.
 */
public class HairStrandItem extends Item {
    public HairStrandItem(Properties properties) {
        super(properties);
    }

    /**
     * The new stack holds one item, with the name and UUID written under separate components.
     */
    public static ItemStack of(String name, UUID uuid) {
        ItemStack stack = new ItemStack(ModItems.HAIR_STRAND.get());
        stack.set(ModDataComponents.BOUND_TO.get(), name);
        stack.set(ModDataComponents.BOUND_UUID.get(), uuid);
        return stack;
    }

    /**
     * Returns null when the stack carries no owner name.
     */
    public static @Nullable String ownerName(ItemStack stack) {
        return stack.get(ModDataComponents.BOUND_TO.get());
    }

    /**
     * Read separately from the name, so the UUID can be null even when a name is present.
     */
    public static @Nullable UUID ownerId(ItemStack stack) {
        return stack.get(ModDataComponents.BOUND_UUID.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        String owner = ownerName(stack);
        // Only the name decides which line is shown; the UUID is not displayed.
        if (owner != null) {
            tooltip.add(Component.translatable("item.binding.hair_strand.owner",
                    Component.literal(owner).withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("item.binding.hair_strand.nobody").withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable("item.binding.hair_strand.tooltip")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
}
