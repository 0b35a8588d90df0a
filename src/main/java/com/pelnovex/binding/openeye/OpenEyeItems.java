/*
 * Registers Open Eye's two items on the shared item register: the uncommon Skylash lore item and
 * the seeking arrow item. The empty init() only loads the class so these registrations run.
 */
package com.pelnovex.binding.openeye;

import com.pelnovex.binding.item.LoreItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/** The two items Open Eye owns. */
public final class OpenEyeItems {
	private OpenEyeItems() {
	}

	public static final DeferredItem<Item> SKYLASH = ModItems.ITEMS.register("skylash",
			() -> new LoreItem(new Item.Properties().rarity(Rarity.UNCOMMON), 2, ChatFormatting.GOLD, false));

	public static final DeferredItem<SeekingArrowItem> SEEKING_ARROW = ModItems.ITEMS.register("seeking_arrow",
			() -> new SeekingArrowItem(new Item.Properties()));

	static void init() {
	}
}
