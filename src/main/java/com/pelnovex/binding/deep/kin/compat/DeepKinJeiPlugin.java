/*
 * Adds JEI information pages for six deep-kin items, spawn eggs and drops. registerRecipes calls
 * info once per item. info turns a name and a paragraph count into translation keys of the form
 * jei.binding.info.<name>.<n> and attaches them to a one-item stack of that item.
 */
package com.pelnovex.binding.deep.kin.compat;

import com.pelnovex.binding.deep.kin.DeepKinEntities;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

@JeiPlugin
public final class DeepKinJeiPlugin implements IModPlugin {
	/**
	 * JEI tells plugins apart by this id, so it must not clash with any other plugin's uid.
	 */
	private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("binding", "deepkin");

	@Override
	public ResourceLocation getPluginUid() {
		return UID;
	}

	@Override
	public void registerRecipes(IRecipeRegistration registration) {
		// Every call passes one paragraph, so only the key ending in .1 is looked up, for example
		// jei.binding.info.lure_bulb.1; raising a count needs matching language entries.
		info(registration, DeepKinEntities.LANTERNJAW_SPAWN_EGG.get(), "lanternjaw_spawn_egg", 1);
		info(registration, DeepKinEntities.LURE_BULB_ITEM.get(), "lure_bulb", 1);
		info(registration, DeepKinEntities.SINKER_SPAWN_EGG.get(), "sinker_spawn_egg", 1);
		info(registration, DeepKinEntities.ICHOR_SAC_ITEM.get(), "ichor_sac", 1);
		info(registration, DeepKinEntities.KEENER_SPAWN_EGG.get(), "keener_spawn_egg", 1);
		info(registration, DeepKinEntities.HUSH_BELL.get(), "hush_bell", 1);
	}

	private static void info(IRecipeRegistration registration, ItemLike item, String name, int paragraphs) {
		Component[] lines = new Component[paragraphs];
		// Keys are numbered from 1 rather than 0: with paragraphs = 2 the loop builds .1 and .2,
		// and with 0 the page gets an empty array.
		for (int i = 0; i < paragraphs; i++)
			lines[i] = Component.translatable("jei.binding.info." + name + "." + (i + 1));
		registration.addItemStackInfo(new ItemStack(item), lines);
	}
}
