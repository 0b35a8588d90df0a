/*
 * Registers item-information pages with JEI for four items. Each page is built from translatable
 * components whose keys follow "jei.binding.info.<name>.<n>", with n counting up from 1. JEI finds
 * the class through its annotation, reads the identifier from getPluginUid, and then calls
 * registerRecipes, which makes one info call per item.
 */
package com.pelnovex.binding.oldone.oldest.compat;

import com.pelnovex.binding.oldone.oldest.OldestBlocks;
import com.pelnovex.binding.oldone.oldest.OldestItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * If JEI is installed, its recipe viewer shows info pages on these items.
 * The paragraphs come from the lang file, one key per paragraph.
 */
@JeiPlugin
public final class OldestJeiPlugin implements IModPlugin {

    /**
     * Identifier in the "binding" namespace that JEI uses to tell this plugin apart from the
     * others.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("binding", "oldest");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The last argument must equal the number of lang keys: 2 here asks for
        // "jei.binding.info.fallen_scale.1" and ".2", and a wrong count gives missing or unused
        // paragraphs.
        info(registration, OldestItems.FALLEN_SCALE.get(), "fallen_scale", 2);
        info(registration, OldestItems.FIRSTDARK.get(), "firstdark", 1);
        info(registration, OldestItems.HELD_BREATH.get(), "held_breath", 2);
        info(registration, OldestBlocks.PIPE_KEYS_ITEM.get(), "pipe_keys", 2);
    }

    private static void info(IRecipeRegistration registration, ItemLike item,
                             String name, int paragraphs) {
        Component[] lines = new Component[paragraphs];
        for (int i = 0; i < paragraphs; i++) {
            // The index is shifted by one, so keys are numbered from 1; for paragraphs = 1, only
            // the ".1" key is built.
            lines[i] = Component.translatable("jei.binding.info." + name + "." + (i + 1));
        }
        // All paragraphs are attached to a single one-item stack of the given item.
        registration.addItemStackInfo(new ItemStack(item), lines);
    }
}
