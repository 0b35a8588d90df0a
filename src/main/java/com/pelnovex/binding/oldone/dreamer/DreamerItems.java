/*
 * Registers the two Dreamer items on the shared ModItems register; both are epic rarity and always
 * glint.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

public final class DreamerItems {
    private DreamerItems() {}

    /**
     * Pearls stack to 16. The glint override shows the enchanted shimmer without any enchantment.
     */
    public static final DeferredItem<SleepingPearlItem> SLEEPING_PEARL = ModItems.ITEMS.register("sleeping_pearl", () -> new SleepingPearlItem(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /**
     * Shells do not stack.
     */
    public static final DeferredItem<LullabyShellItem> LULLABY_SHELL = ModItems.ITEMS.register("lullaby_shell", () -> new LullabyShellItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /**
     * The method is empty; calling it loads the class, which runs the static registrations above.
     */
    static void init() {
    }
}
