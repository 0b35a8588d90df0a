/*
 * Registers three items with the shared item register through deferred holders, each built by its
 * supplier only when the register fires. All three resist fire; the fallen scale and the held
 * breath also get epic rarity and a forced enchantment glint.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.item.LoreItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The items belonging to The Oldest One older than the Stars.
 */
public final class OldestItems {

    private OldestItems() {}

    /**
     * Stacks up to 16, while the held breath below is limited to one per stack.
     */
    public static final DeferredItem<FallenScaleItem> FALLEN_SCALE = ModItems.ITEMS.register("fallen_scale",
            () -> new FallenScaleItem(new Item.Properties()
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .fireResistant()
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /**
     * No stack size is set here, so this item keeps the default of 64; the LoreItem arguments
     * after the properties are passed through as given.
     */
    public static final DeferredItem<LoreItem> FIRSTDARK = ModItems.ITEMS.register("firstdark",
            () -> new LoreItem(new Item.Properties()
                    .rarity(Rarity.RARE)
                    .fireResistant(), 2, ChatFormatting.DARK_PURPLE, false));

    public static final DeferredItem<HeldBreathItem> HELD_BREATH = ModItems.ITEMS.register("held_breath",
            () -> new HeldBreathItem(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .fireResistant()
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /** Touching the class loads the holders above. */
    static void init() {}
}
