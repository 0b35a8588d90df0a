/*
 * Adds JEI info pages for the Cantor's throat item and spawn egg, each made of translatable lines
 * whose keys follow one numbered pattern.
 */
package com.pelnovex.binding.cult.great.cantor.compat;

import com.pelnovex.binding.cult.great.cantor.CantorEntities;
import com.pelnovex.binding.cult.great.cantor.CantorItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * JEI plugin that adds info pages for the Cantor's items.
 */
@JeiPlugin
public final class CantorJeiPlugin implements IModPlugin {

    /**
     * Identifies this plugin to JEI, under the mod's "binding" namespace.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("binding", "cantor");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, CantorItems.THROAT.get(), "cantor_throat", 2);
        info(registration, CantorEntities.CANTOR_SPAWN_EGG.get(), "cantor_spawn_egg", 1);
    }

    /**
     * Paragraphs sets how many numbered lang keys are read, so it must match the entries that
     * exist; a negative count throws when the array is made.
     */
    private static void info(IRecipeRegistration registration, ItemLike item,
                             String key, int paragraphs) {
        Component[] lines = new Component[paragraphs];
        for (int i = 0; i < paragraphs; i++) {
            // Keys count from 1, so "cantor_throat" with 2 gives
            // "jei.binding.info.cantor_throat.1" and ".2".
            lines[i] = Component.translatable("jei.binding.info." + key + "." + (i + 1));
        }
        registration.addItemStackInfo(new ItemStack(item), lines);
    }
}
