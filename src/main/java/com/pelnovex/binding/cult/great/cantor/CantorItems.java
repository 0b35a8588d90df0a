package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Cantor's items.
 */
public final class CantorItems {

    /**
     * Not instantiable. The class only holds static registrations, which run when it first loads,
     * as through init().
     */
    private CantorItems() {
    }

    /** The Cantor's Throat. */
    public static final DeferredItem<CantorThroatItem> THROAT = ModItems.ITEMS.register(
            "cantor_throat", () -> new CantorThroatItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /** Forces the holder's class to load so its static registrations run; nothing else to do. */
    static void init() {
    }
}
