/*
 * Registers three items on ModItems.ITEMS, and MotherSetup.creativeTab lists all of them. The
 * spawn egg takes the broodling's deferred holder, and its two hex values are the egg's base and
 * spot colours. init is empty and only forces the class to load.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Items belonging to the Mother.
 */
public final class MotherItems {
	private MotherItems() {
	}

	/**
	 * The still heart. Stacks to 16 and always shows the enchantment glint.
	 */
	public static final DeferredItem<StillHeartItem> STILL_HEART = ModItems.ITEMS.register("still_heart",
			() -> new StillHeartItem(new Item.Properties()
					.stacksTo(16)
					.rarity(Rarity.EPIC)
					.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

	/**
	 * The brood sac.
	 */
	public static final DeferredItem<BroodSacItem> BROOD_SAC = ModItems.ITEMS.register("brood_sac",
			() -> new BroodSacItem(new Item.Properties()
					.stacksTo(1)
					.rarity(Rarity.EPIC)));

	/**
	 * The broodling's spawn egg.
	 */
	public static final DeferredItem<DeferredSpawnEggItem> BROODLING_SPAWN_EGG = ModItems.ITEMS.register("broodling_spawn_egg",
			() -> new DeferredSpawnEggItem(MotherEntities.BROODLING, 0x1C2A16, 0x8E2A2E, new Item.Properties()));

	static void init() {
	}
}
