/*
 * Gives the Lantern of Hope item an info page in JEI. JEI finds the class by its annotation and,
 * at recipe registration, receives the item's numbered guide paragraphs.
 */
package com.pelnovex.binding.lantern.compat;

import com.pelnovex.binding.registry.ModItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** JEI info entries for the Lantern of Hope. */
@JeiPlugin
public final class LanternJeiPlugin implements IModPlugin {
    /**
     * JEI tells plugins apart by this ID.
     */
    private static final ResourceLocation UID =
        ResourceLocation.fromNamespaceAndPath("binding", "lantern");

    /** Number of guide paragraphs under {@code jei.binding.info.lantern_of_hope.*}. */
    private static final int PARAGRAPHS = 4;

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        Component[] info = new Component[PARAGRAPHS];
        for (int i = 0; i < PARAGRAPHS; i++) {
            // Keys count from 1, so i = 0 gives "jei.binding.info.lantern_of_hope.1" and i = 3
            // gives ".4". PARAGRAPHS must match the number of entries in the language files.
            info[i] = Component.translatable("jei.binding.info.lantern_of_hope." + (i + 1));
        }
        // All paragraphs attach to one single-count stack of the lantern, in array order.
        registration.addItemStackInfo(new ItemStack((ItemLike) ModItems.LANTERN_OF_HOPE.get()), info);
    }
}
