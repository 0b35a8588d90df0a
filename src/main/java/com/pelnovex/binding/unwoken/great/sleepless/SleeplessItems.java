/*
 * Registers the pinned eye on the shared item register as an item that stacks to one, has epic
 * rarity and resists fire.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/** Sleepless's items: the pinned eye. */
public final class SleeplessItems {

    private SleeplessItems() {}

    public static final DeferredItem<PinnedEyeItem> PINNED_EYE = ModItems.ITEMS.register("pinned_eye",
            () -> new PinnedEyeItem(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .fireResistant()));

    /**
     * Calling this loads the class, which runs the static PINNED_EYE registration;
     * SleeplessSetup.init calls it.
     */
    static void init() {}
}
