/*
 * Registers the command staff item and declares the item tag for thrall food. Registration happens
 * when the class loads; init exists only to trigger that load.
 */
package com.pelnovex.binding.thrall;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/** The thrall's items. */
public final class ThrallItems {

    private ThrallItems() {}

    /**
     * The staff stacks to one and has uncommon rarity. It is built by CommandStaffItem with those
     * properties.
     */
    public static final DeferredItem<CommandStaffItem> COMMAND_STAFF = ModItems.ITEMS.register("command_staff",
            () -> new CommandStaffItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /** What your thrall eats. */
    public static final TagKey<Item> THRALL_FOOD =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("binding", "thrall_food"));

    /** Calling this loads the class, which registers its entries. */
    static void init() {}
}
