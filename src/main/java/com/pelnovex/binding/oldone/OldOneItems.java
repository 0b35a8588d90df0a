/*
 * Registers the Old One items with the shared deferred register in ModItems; `init()` forces the
 * class to load before that register fires. All three items are Epic. Only the two keys are
 * fire-resistant, and only the key of the Gate and the globe always show the enchantment glint.
 */
package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.yog.IridescentGlobeItem;
import com.pelnovex.binding.oldone.yog.KeyOfTheGateItem;
import com.pelnovex.binding.oldone.yog.SilverKeyItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

public final class OldOneItems {

    private OldOneItems() {}

    /**
     * Stacks to one. Fire resistance keeps the dropped item from burning in fire or lava.
     */
    public static final DeferredItem<SilverKeyItem> SILVER_KEY =
            ModItems.ITEMS.register("silver_key", () -> new SilverKeyItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final DeferredItem<KeyOfTheGateItem> KEY_OF_THE_GATE =
            ModItems.ITEMS.register("key_of_the_gate", () -> new KeyOfTheGateItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                            .fireResistant()
                            // Always shows the enchantment glint.
                            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /**
     * Unlike the keys, the globe stacks to 16 and is not fire-resistant.
     */
    public static final DeferredItem<IridescentGlobeItem> IRIDESCENT_GLOBE = ModItems.ITEMS.register("iridescent_globe",
            () -> new IridescentGlobeItem(new Item.Properties().stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /** Loading the class registers the holders. */
    static void init() {}
}
