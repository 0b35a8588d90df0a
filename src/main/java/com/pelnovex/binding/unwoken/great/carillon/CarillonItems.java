/*
 * Registers the single clapper item: it does not stack, it is rare, and its attributes come from
 * ClapperItem.createAttributes. Calling the empty init loads the class and runs the registration.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/** The Carillon's items. */
public final class CarillonItems {

   private CarillonItems() {}

   public static final DeferredItem<ClapperItem> CLAPPER = ModItems.ITEMS.register(
         "carillon_clapper",
         () -> new ClapperItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
               .attributes(ClapperItem.createAttributes())));

   static void init() {}
}
