/*
 * Adds JEI item-information pages for the grafter needle and the grafter spawn egg.
 * registerRecipes passes each item and its paragraph count to info, which builds the translated
 * lines and attaches them to a stack of that item.
 */
package com.pelnovex.binding.cult.great.grafter.compat;

import com.pelnovex.binding.cult.great.grafter.GrafterEntities;
import com.pelnovex.binding.cult.great.grafter.GrafterItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/////////////////////////////////////////////////////////////////////
///////////////////// JEI item-info entries /////////////////////////
/////////////////////////////////////////////////////////////////////

@JeiPlugin
public final class GrafterJeiPlugin implements IModPlugin {
    /**
     * Identifies this plugin to JEI, using namespace "binding" and path "grafter".
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("binding", "grafter");

    @Override public ResourceLocation getPluginUid() { return UID; }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, GrafterItems.GRAFTER_NEEDLE.get(), "grafter_needle", 2);
        info(registration, GrafterEntities.GRAFTER_SPAWN_EGG.get(), "grafter_spawn_egg", 1);
    }

    /**
     * Paragraph keys are numbered from 1. For name "grafter_needle" with 2 paragraphs, the keys
     * are jei.binding.info.grafter_needle.1 and jei.binding.info.grafter_needle.2. A count of 0
     * attaches an empty line array.
     */
    private static void info(IRecipeRegistration registration, ItemLike item, String name, int paragraphs) {
        Component[] lines = new Component[paragraphs];
        for (int i = 0; i < paragraphs; i++) {
            lines[i] = Component.translatable("jei.binding.info." + name + "." + (i + 1));
        }
        registration.addItemStackInfo(new ItemStack(item), lines);
    }
}
