/*
 * Adds JEI information pages for the Dreamherd crook and its spawn egg. JEI finds the class
 * through its annotation and identifies it by UID. In registerRecipes, info builds one
 * translatable component per paragraph and attaches the set to a single stack of the item.
 */
package com.pelnovex.binding.unwoken.great.dreamherd.compat;

import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdEntities;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * JEI integration: info pages for the Dreamherd's items.
 */
@JeiPlugin
public final class DreamherdJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("binding", "dreamherd");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, DreamherdItems.CROOK.get(), "dreamherd_crook", 2);
        info(registration, DreamherdEntities.DREAMHERD_SPAWN_EGG.get(), "dreamherd_spawn_egg", 1);
    }

    private static void info(IRecipeRegistration registration, ItemLike item, String key, int paragraphs) {
        Component[] body = new Component[paragraphs];
        // Keys are numbered from 1. For example, the crook's count of 2 gives
        // jei.binding.info.dreamherd_crook.1 and jei.binding.info.dreamherd_crook.2, and a count
        // of 0 leaves the body empty.
        for (int i = 0; i < paragraphs; i++) {
            body[i] = Component.translatable("jei.binding.info." + key + "." + (i + 1));
        }
        registration.addItemStackInfo(new ItemStack(item), body);
    }
}
