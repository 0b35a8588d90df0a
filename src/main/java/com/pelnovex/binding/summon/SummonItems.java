/*
 * Registers the Forbidden Page item in the mod's item register, stacking to 16 with uncommon
 * rarity.
 */
package com.pelnovex.binding.summon;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/** Items of the summoning system. */
public final class SummonItems {

    private SummonItems() {
    }

    /** The Forbidden Page, one per rite. */
    public static final DeferredItem<ForbiddenPageItem> FORBIDDEN_PAGE =
            ModItems.ITEMS.register("forbidden_page",
                    () -> new ForbiddenPageItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * Empty; calling it loads the class so the static registration above runs.
     */
    static void init() {
    }
}
