package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Unwoken's two items: the mask and the pilgrim's chart.
 */
public final class UnwokenItems {

    private UnwokenItems() {}

    /**
     * UnwokenEvents.maskPrice checks for this registered item through MASK.get(). Each stack holds
     * one.
     */
    public static final DeferredItem<MaskItem> MASK =
            ModItems.ITEMS.register("unwoken_mask",
                    () -> new MaskItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * A chart stack holds one, like the mask.
     */
    public static final DeferredItem<PilgrimsChartItem> PILGRIMS_CHART =
            ModItems.ITEMS.register("pilgrims_chart",
                    () -> new PilgrimsChartItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /** Forces the registration class to load. */
    static void init() {}
}
