package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Deferred items of the Dreamherd.
 */
public final class DreamherdItems {
    /**
     * This class is never instantiated. Loading it registers the crook, which stacks to one and is
     * rare.
     */
    private DreamherdItems() {}

    /** The Dreamherd Crook. */
    public static final DeferredItem<DreamherdCrookItem> CROOK = ModItems.ITEMS.register(
            "dreamherd_crook",
            () -> new DreamherdCrookItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /** Loads the class so the registration above is made. */
    static void init() {}
}
