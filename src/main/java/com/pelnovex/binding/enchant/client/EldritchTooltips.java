package com.pelnovex.binding.enchant.client;

import com.pelnovex.binding.enchant.Eldritch;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds the gift and the price of each eldritch enchantment, applied or stored,
 * right under its line in the tooltip, and on enchanted books a note saying
 * whether the stored inscriptions are known.
 */
public final class EldritchTooltips {

    private EldritchTooltips() {}

    public static void onTooltip(ItemTooltipEvent event) {
        var stack = event.getItemStack();
        var on = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        var stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (on.isEmpty() && stored.isEmpty()) return;

        var lines = event.getToolTip();
        var unknownBook = false;
        var anyBook = false;

        // Applied enchantments are handled first, then stored ones.
        for (var enchantments : List.of(on, stored)) {
            for (var entry : enchantments.entrySet()) {
                var holder = entry.getKey();
                var eldritch = Eldritch.of(holder);
                if (eldritch == null) continue;
                var level = entry.getIntValue();

                // Anchor on the line vanilla prints for this enchantment,
                // found by building the same component.
                var at = lines.indexOf(Enchantment.getFullname(holder, level));
                if (at < 0) continue;

                // Inserting at at + 1 and at + 2 keeps gift above price, directly under the name.
                lines.add(at + 1, Component.literal(" ").append(eldritch.gift(level)));
                lines.add(at + 2, Component.literal(" ").append(eldritch.price(level)));

                // Reference comparison tells the stored set apart from the applied one.
                if (enchantments == stored) {
                    anyBook = true;
                    unknownBook |= !KnownClient.knows(eldritch);
                }
            }
        }

        // Tell whether any stored inscription is still unknown to the player.
        if (anyBook && stack.is(Items.ENCHANTED_BOOK)) {
            lines.add(Component.translatable(unknownBook
                            ? "enchant.binding.book.unknown" : "enchant.binding.book.known")
                    .withStyle(unknownBook ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY,
                            ChatFormatting.ITALIC));
        }
    }
}
