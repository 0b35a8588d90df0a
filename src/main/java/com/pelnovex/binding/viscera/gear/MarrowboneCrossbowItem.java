/*
 * A crossbow that reports one extra level of Quick Charge and Piercing through both enchantment
 * queries, so callers asking for a single level or the full list both see the bonus.
 */
package com.pelnovex.binding.viscera.gear;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**Marrowbone Crossbow — adds one built-in level of Quick Charge and Piercing on top of any it carries.*/
public class MarrowboneCrossbowItem extends CrossbowItem {
    /**
     * Enchantments that get one free extra level; a key added here affects both overrides.
     */
    private static final List<ResourceKey<Enchantment>> BUILT_IN = List.of(Enchantments.QUICK_CHARGE, Enchantments.PIERCING);

    public MarrowboneCrossbowItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Matches by registry key, so any holder for these enchantments counts.
     */
    private static boolean builtIn(Holder<Enchantment> enchantment) {
        for (ResourceKey<Enchantment> key : BUILT_IN) {
            if (enchantment.is(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getEnchantmentLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        int level = super.getEnchantmentLevel(stack, enchantment);
        // Piercing IV on the stack reports 5, and an unenchanted stack reports Quick Charge 1.
        return builtIn(enchantment) ? level + 1 : level;
    }

    /**Includes the built-in levels in the stack's full enchantment list.*/
    @Override
    public ItemEnchantments getAllEnchantments(ItemStack stack, HolderLookup.RegistryLookup<Enchantment> lookup) {
        // Copies the stack's list into a mutable builder so the bonus is added to the copy and not
        // to the stack.
        ItemEnchantments.Mutable all = new ItemEnchantments.Mutable(super.getAllEnchantments(stack, lookup));
        for (ResourceKey<Enchantment> key : BUILT_IN) {
            // getLevel gives 0 for an absent enchantment, so it is added at level 1. Keys the
            // lookup cannot resolve are skipped.
            lookup.get(key).ifPresent(enchantment -> all.set(enchantment, all.getLevel(enchantment) + 1));
        }
        return all.toImmutable();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Keeps the default crossbow tooltip and appends the power and pierce lines after it.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("item.binding.marrowbone_crossbow.power").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.binding.marrowbone_crossbow.pierce").withStyle(ChatFormatting.DARK_RED));
    }
}
