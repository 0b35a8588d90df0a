/*
 * Registers the three sky kin items: the wakebone, froth and the star ember.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.registries.DeferredItem;

public final class SkyKinItems {
    private SkyKinItems() {}

    /**
     * It takes damage as it is used: 32 durability limits it to a single stack, which never
     * merges.
     */
    public static final DeferredItem<WakeboneItem> WAKEBONE = ModItems.ITEMS.register(
            "wakebone",
            () -> new WakeboneItem(new Item.Properties().durability(32).rarity(Rarity.UNCOMMON)));

    /**
     * Froth is a plain item whose only behaviour is a two-line tooltip. It is declared as an
     * anonymous subclass, so no separate class is needed.
     */
    public static final DeferredItem<Item> FROTH = ModItems.ITEMS.register(
            "froth",
            () -> new Item(new Item.Properties()) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
                    // Both lines are translation keys, so their text comes from the language
                    // files: gray for the first line, dark gray for the second.
                    tooltip.add(Component.translatable("item.binding.froth.desc").withStyle(ChatFormatting.GRAY));
                    tooltip.add(Component.translatable("item.binding.froth.desc2").withStyle(ChatFormatting.DARK_GRAY));
                }
            });

    /**
     * Stacks to 16, not the usual 64.
     */
    public static final DeferredItem<StarEmberItem> STAR_EMBER = ModItems.ITEMS.register(
            "star_ember",
            () -> new StarEmberItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * Empty; calling it forces the static registrations above.
     */
    static void init() {}
}
