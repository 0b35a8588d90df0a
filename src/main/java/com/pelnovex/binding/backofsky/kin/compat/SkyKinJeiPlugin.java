/*
 * Registers JEI information pages for three spawn eggs and three items, each page holding one
 * translated line chosen by a short name. JEI finds the class through its @JeiPlugin annotation,
 * identifies it by the fixed UID and calls registerRecipes, which passes every entry through info.
 */
package com.pelnovex.binding.backofsky.kin.compat;

import com.pelnovex.binding.backofsky.kin.SkyKinEntities;
import com.pelnovex.binding.backofsky.kin.SkyKinItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class SkyKinJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("binding", "skykin");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, SkyKinEntities.CHANTER_SPAWN_EGG.get(), "chanter_spawn_egg");
        info(registration, SkyKinItems.WAKEBONE.get(), "wakebone");
        info(registration, SkyKinEntities.WELTER_SPAWN_EGG.get(), "welter_spawn_egg");
        info(registration, SkyKinItems.FROTH.get(), "froth");
        info(registration, SkyKinEntities.STARWRETCH_SPAWN_EGG.get(), "starwretch_spawn_egg");
        info(registration, SkyKinItems.STAR_EMBER.get(), "star_ember");
    }

    /**
     * Each page is a single line with the key jei.binding.info.<name>.1, so "froth" reads
     * jei.binding.info.froth.1. A fresh ItemStack of count one stands for the item on the page.
     */
    private static void info(IRecipeRegistration registration, net.minecraft.world.level.ItemLike item, String name) {
        registration.addItemStackInfo(new ItemStack(item),
                Component.translatable("jei.binding.info." + name + ".1"));
    }
}
