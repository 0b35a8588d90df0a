/*
 * Registers JEI information pages for six Unwoken items: registerRecipes hands each item, a
 * translation-key stem and a paragraph count to info, which builds that many numbered translatable
 * lines and attaches them to a new stack of the item.
 */
package com.pelnovex.binding.unwoken.compat;

import com.pelnovex.binding.unwoken.UnwokenEntities;
import com.pelnovex.binding.unwoken.UnwokenItems;
import com.pelnovex.binding.unwoken.well.WellBlocks;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** JEI info pages for the Unwoken items. */
@JeiPlugin
public final class UnwokenJeiPlugin implements IModPlugin {

    /**
     * Identifier JEI uses for this plugin, returned unchanged by getPluginUid.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("binding", "unwoken");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, UnwokenItems.MASK.get(), "unwoken_mask", 2);
        info(registration, UnwokenItems.PILGRIMS_CHART.get(), "pilgrims_chart", 2);
        info(registration, WellBlocks.GREAT_BELL_ITEM.get(), "great_bell", 2);
        info(registration, UnwokenEntities.ACOLYTE_SPAWN_EGG.get(), "unwoken_acolyte_spawn_egg", 1);
        info(registration, UnwokenEntities.PRIEST_SPAWN_EGG.get(), "unwoken_priest_spawn_egg", 1);
        info(registration, UnwokenEntities.BELLWARDEN_SPAWN_EGG.get(), "unwoken_bellwarden_spawn_egg", 1);
    }

    private static void info(IRecipeRegistration registration, ItemLike item,
            String name, int paragraphs) {
        // One component per paragraph; a count of zero gives an empty page and a negative count
        // throws when the array is created.
        Component[] lines = new Component[paragraphs];
        for (int i = 0; i < paragraphs; i++) {
            // Numbering starts at 1, so "unwoken_mask" with 2 paragraphs asks for
            // jei.binding.info.unwoken_mask.1 and jei.binding.info.unwoken_mask.2.
            lines[i] = Component.translatable("jei.binding.info." + name + "." + (i + 1));
        }
        registration.addItemStackInfo(new ItemStack(item), lines);
    }
}
