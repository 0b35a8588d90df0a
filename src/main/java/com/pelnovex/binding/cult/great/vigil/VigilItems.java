/*
 * Registers the Vigil watch item in the shared mod item register as a fire-resistant, epic-rarity
 * item that stacks to one; calling the empty init loads this class, which runs that registration.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

public final class VigilItems {
    private VigilItems() {}

    public static final DeferredItem<VigilWatchItem> VIGIL_WATCH = ModItems.ITEMS.register(
            "vigil_watch",
            () -> new VigilWatchItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                    .fireResistant()));

    static void init() {}
}
