/*
 * Adds JEI information pages for the vigil's watch and its spawn egg. Each page is built from a
 * run of translatable lines keyed jei.binding.info.<name>.<n>, numbered from 1, so the language
 * file must hold exactly that many keys for each item.
 */
package com.pelnovex.binding.cult.great.vigil.compat;

import com.pelnovex.binding.cult.great.vigil.VigilEntities;
import com.pelnovex.binding.cult.great.vigil.VigilItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** jei page for the vigil — its watch and its spawn egg. */
@JeiPlugin
public final class VigilJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("binding", "vigil");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, VigilItems.VIGIL_WATCH.get(), "vigil_watch", 2);
        info(registration, VigilEntities.VIGIL_SPAWN_EGG.get(), "vigil_spawn_egg", 1);
    }

    /**
     * builds one translatable line per paragraph; for "vigil_watch" with 2 it asks for keys
     * jei.binding.info.vigil_watch.1 and .2, and a paragraph count of 0 gives an empty page.
     */
    private static void info(IRecipeRegistration registration, ItemLike item, String name, int paragraphs) {
        Component[] lines = new Component[paragraphs];
        for (int i = 0; i < paragraphs; i++) {
            lines[i] = Component.translatable("jei.binding.info." + name + "." + (i + 1));
        }
        registration.addItemStackInfo(new ItemStack(item), lines);
    }
}
