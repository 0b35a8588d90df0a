/*
 * Registers two LoreItem items in the shared ModItems register, each with a rarity and a text
 * colour; the numeric and boolean arguments are handed to LoreItem unchanged. Calling init() loads
 * the class so that these registrations run.
 */
package com.pelnovex.binding.outer;

import com.pelnovex.binding.item.LoreItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Lore items of the outer content.
 */
public final class OuterItems {

	private OuterItems() {}

	public static final DeferredItem<Item> BLACK_GOAT_HORN = ModItems.ITEMS.register("coiled_horn",
			() -> new LoreItem(new Item.Properties().rarity(Rarity.RARE), 2, ChatFormatting.DARK_GREEN, false));

	public static final DeferredItem<Item> TINDALOS_DUST = ModItems.ITEMS.register("between_dust",
			() -> new LoreItem(new Item.Properties().rarity(Rarity.UNCOMMON), 2, ChatFormatting.DARK_AQUA, false));

	static void init() {}
}
