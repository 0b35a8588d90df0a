/*
 * Registers JEI information pages that show translated guide paragraphs for the Whorl items.
 * registerRecipes calls info once per item with a key stem and paragraph count, and info builds
 * keys numbered from 1; for example, "waylight" with 2 gives "jei.binding.info.waylight.1" and
 * "jei.binding.info.waylight.2". The three socket items share one two-paragraph page.
 */
package com.pelnovex.binding.backofsky.compat;

import com.pelnovex.binding.backofsky.WhorlBlocks;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * JEI info pages: translated guide paragraphs shown under the Whorl items and the door sockets.
 */
@JeiPlugin
public final class WhorlJeiPlugin implements IModPlugin {

    /**
     * Returned by getPluginUid so JEI can tell this plugin apart from others.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("binding", "whorl");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        info(registration, WhorlBlocks.WAYLIGHT_ITEM.get(), "waylight", 2);
        info(registration, WhorlBlocks.STARGLASS_ITEM.get(), "starglass", 1);
        info(registration, WhorlBlocks.STAR_LAMP_ITEM.get(), "star_lamp", 1);
        info(registration, WhorlBlocks.UPDRAFT_VENT_ITEM.get(), "updraft_vent", 1);
        info(registration, WhorlBlocks.CUPOLA_GLASS_ITEM.get(), "cupola_glass", 1);

        Component[] sockets = {
                Component.translatable("jei.binding.info.sockets.1"),
                Component.translatable("jei.binding.info.sockets.2"),
        };
        // Passing all three socket stacks in one list attaches the same two paragraphs to each of
        // them.
        registration.addItemStackInfo(
                java.util.List.of(new ItemStack(WhorlBlocks.GLOBE_SOCKET_ITEM.get()),
                        new ItemStack(WhorlBlocks.PEARL_SOCKET_ITEM.get()),
                        new ItemStack(WhorlBlocks.HEART_SOCKET_ITEM.get())),
                sockets);
    }

    private static void info(IRecipeRegistration registration, net.minecraft.world.level.ItemLike item,
                             String id, int paragraphs) {
        // The paragraph count sets the array length, so a count of 0 yields an empty array.
        Component[] lines = new Component[paragraphs];
        for (int i = 0; i < paragraphs; i++) {
            lines[i] = Component.translatable("jei.binding.info." + id + "." + (i + 1));
        }
        registration.addItemStackInfo(new ItemStack(item), lines);
    }
}
