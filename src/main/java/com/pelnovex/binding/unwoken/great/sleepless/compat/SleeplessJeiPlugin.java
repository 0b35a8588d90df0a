/*
 * Adds JEI information pages for two items, each built from numbered translatable paragraphs. JEI
 * finds the class through its annotation and identifies it by the UID. It then calls
 * registerRecipes, which passes each item with its key name and paragraph count to a helper that
 * builds the lines.
 */
package com.pelnovex.binding.unwoken.great.sleepless.compat;

import com.pelnovex.binding.unwoken.great.sleepless.SleeplessEntities;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** JEI info pages for the pinned eye and the Sleepless spawn egg. */
@JeiPlugin
public final class SleeplessJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("binding", "sleepless");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, SleeplessItems.PINNED_EYE.get(), "pinned_eye", 2);
        info(registration, SleeplessEntities.SLEEPLESS_SPAWN_EGG.get(), "sleepless_spawn_egg", 1);
    }

    private static void info(IRecipeRegistration registration, ItemLike item, String name, int paragraphs) {
        Component[] lines = new Component[paragraphs];
        // Keys are one-based: the pinned eye with 2 paragraphs uses jei.binding.info.pinned_eye.1
        // and jei.binding.info.pinned_eye.2, so the language file needs those keys.
        for (int i = 0; i < paragraphs; i++)
            lines[i] = Component.translatable("jei.binding.info." + name + "." + (i + 1));
        registration.addItemStackInfo(new ItemStack(item), lines);
    }
}
