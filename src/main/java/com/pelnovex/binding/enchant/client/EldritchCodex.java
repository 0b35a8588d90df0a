package com.pelnovex.binding.enchant.client;

import com.pelnovex.binding.enchant.Eldritch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Client-side presentation of eldritch enchantments: the codex book, the table row,
 * the level range and the tooltip.
 */
public final class EldritchCodex {

    private EldritchCodex() {}

    /** Stores the given enchantment at level 1 on the book. */
    public static void eldritchBook(ItemStack book, Eldritch which) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no registry to look the enchantment up in.
        if (mc.level == null) return;

        // If the enchantment is not in the registry, the book is left unchanged.
        which.holder(mc.level.registryAccess()).ifPresent(holder -> {
            // Starting from empty replaces anything the book already stored.
            ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            stored.set(holder, 1);
            book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        });
    }

    /** Arguments for the table row. */
    public static Object[] tableArgs() {
        return new Object[] { 5 };
    }

    /** The level range shown for the enchantment; empty when it has only one level. */
    public static String levels(Eldritch eldritch) {
        // Any maximum of 3 or more shows as I-III.
        return eldritch.maxLevel() <= 1 ? "" : eldritch.maxLevel() == 2 ? "I-II" : "I-III";
    }

    /**
     * Name, where the enchantment goes, the gift for each level, and the price - per
     * level if it varies, once otherwise.
     */
    public static List<Component> tooltip(Eldritch eldritch) {
        List<Component> tip = new ArrayList<>();
        tip.add(eldritch.displayName().withStyle(ChatFormatting.BOLD));
        tip.add(eldritch.goesOn().withStyle(ChatFormatting.DARK_GRAY));

        int max = eldritch.maxLevel();
        // While they coincide, a price per level would only be an indented repetition.
        boolean pricesVary = !eldritch.price(1).getString().equals(eldritch.price(max).getString());

        for (int l = 1; l <= max; ++l) {
            // A single-level enchantment gets no numeral, only the gift.
            Component numeral = Component.literal(max > 1 ? numeral(l) + " " : "")
                    .withStyle(ChatFormatting.DARK_PURPLE);
            tip.add(Component.empty().append(numeral).append(eldritch.gift(l)));

            if (pricesVary)
                tip.add(Component.empty().append(numeral).append(eldritch.price(l)));
        }
        if (!pricesVary)
            tip.add(eldritch.price(1));
        return tip;
    }

    /**
     * Levels outside 2 and 3, including 0 and 4, show as I.
     */
    private static String numeral(int level) {
        return switch (level) {
            case 2 -> "II";
            case 3 -> "III";
            default -> "I";
        };
    }
}
