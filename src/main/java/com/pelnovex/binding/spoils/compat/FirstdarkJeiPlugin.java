/*
 * Attaches JEI information pages to four items: the firstdark smithing template and three other
 * mod items. JEI finds the class by its annotation, asks for its id, then calls registerRecipes,
 * which builds each item's page from numbered translation keys.
 */
package com.pelnovex.binding.spoils.compat;

import com.pelnovex.binding.spoils.SpoilsItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;

/**
 * Adds JEI info pages for the firstdark smithing template and the items made with it.
 */
@JeiPlugin
public final class FirstdarkJeiPlugin implements IModPlugin {
    /**
     * JEI tells plugins apart by this id, so it has to differ from every other plugin's id.
     */
    private static final ResourceLocation UID =
        ResourceLocation.fromNamespaceAndPath("binding", "firstdark");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Each count must match the translation keys that exist; here the template reads keys 1
        // and 2, and the other three items read keys 1 to 3.
        info(registration, SpoilsItems.FIRSTDARK_TEMPLATE.get(), "firstdark_upgrade_smithing_template", 2);
        info(registration, SpoilsItems.SLUMBER.get(), "slumber", 3);
        info(registration, SpoilsItems.STARCALLER.get(), "starcaller", 3);
        info(registration, SpoilsItems.LEVITY.get(), "levity", 3);
    }

    private static void info(IRecipeRegistration registration, net.minecraft.world.level.ItemLike item,
                             String name, int paragraphs) {
        net.minecraft.network.chat.Component[] lines =
            new net.minecraft.network.chat.Component[paragraphs];
        // Keys are numbered from 1. For example, "slumber" with 3 paragraphs gives
        // jei.binding.info.slumber.1, .2 and .3.
        for (int i = 0; i < paragraphs; i++) {
            lines[i] = net.minecraft.network.chat.Component.translatable(
                "jei.binding.info." + name + "." + (i + 1));
        }
        // All the lines go into one info page, tied to a new stack of the item.
        registration.addItemStackInfo(
            new net.minecraft.world.item.ItemStack(item), lines);
    }
}
