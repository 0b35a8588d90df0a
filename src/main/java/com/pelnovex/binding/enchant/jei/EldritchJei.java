package com.pelnovex.binding.enchant.jei;

import com.pelnovex.binding.enchant.Eldritch;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/** Registers JEI info pages for every level of every eldritch enchantment book: what it
 *  is and goes on, its gift, its price, where it is found and how it binds. */
public final class EldritchJei {
    private EldritchJei() {}

    public static void register(IRecipeRegistration registration) {
        Minecraft mc = Minecraft.getInstance();
        // The enchantment holders come from the level's registry access. Registering before a
        // level exists therefore adds no pages at all.
        if (mc.level == null) return; // no level, no registry, no books
        RegistryAccess access = mc.level.registryAccess();
        for (Eldritch eldritch : Eldritch.values()) {
            // An Eldritch value whose enchantment is absent from the registry is skipped silently.
            eldritch.holder(access).ifPresent(enchantment -> {
                // Adds one page per level, from 1 to the max level inclusive. Each book holds a
                // single enchantment at that level, so the name, gift and price text all match it.
                for (int level = 1; level <= enchantment.value().getMaxLevel(); level++) {
                    ItemStack book = EnchantedBookItem.createForEnchantment(
                            new EnchantmentInstance(enchantment, level));
                    registration.addItemStackInfo(book,
                            Component.translatable("jei.binding.info.eldritch_book.what",
                                    eldritch.displayName(level), eldritch.goesOn()),
                            eldritch.giftText(level),
                            eldritch.priceText(level),
                            Component.translatable("jei.binding.info.eldritch_book.where"),
                            Component.translatable("jei.binding.info.eldritch_book.bind"));
                }
            });
        }
    }
}
