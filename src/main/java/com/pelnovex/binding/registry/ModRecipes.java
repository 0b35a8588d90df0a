/*
 * Registers the serializer that reads and writes VoodooPuppetRecipe data under the binding
 * namespace.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.voodoo.VoodooPuppetRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Recipe serializer registry. Recipe types like "binding:voodoo_puppet"
 * resolve to the serializers registered here.
 */
public class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "binding");

    /**
     * The constructor reference is the supplier, so a single Serializer instance is created when
     * the register fires, and that instance is what the registry holds.
     */
    public static final DeferredHolder<RecipeSerializer<?>, VoodooPuppetRecipe.Serializer> VOODOO_PUPPET =
            RECIPE_SERIALIZERS.register("voodoo_puppet", VoodooPuppetRecipe.Serializer::new);
}
