/*
 * Registers the Grafter's needle as "grafter_needle" in the shared item register, one per stack,
 * rare and fire resistant; calling the empty init loads this class and so runs that registration.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

public final class GrafterItems {
    private GrafterItems() {
    }

    public static final DeferredItem<GrafterNeedleItem> GRAFTER_NEEDLE = ModItems.ITEMS.register("grafter_needle",
            () -> new GrafterNeedleItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));

    static void init() {
    }
}
