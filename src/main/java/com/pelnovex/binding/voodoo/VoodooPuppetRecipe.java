/*
 * Crafts a voodoo puppet from a shapeless recipe that must also contain a hair strand with an
 * owner. matches adds the hair check to the ordinary shapeless match. assemble ignores the
 * recipe's stored result and builds a fresh puppet stamped with the hair's owner name and UUID,
 * plus a new random puppet id. Serializer reuses the shapeless recipe codecs and wraps what they
 * decode in this class.
 */
package com.pelnovex.binding.voodoo;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.item.HairStrandItem;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModRecipes;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/**
 * A voodoo puppet is a plain shapeless recipe with a strand of hair dropped in, whose
 * output is stamped at craft time with the hair's owner and a fresh puppet id. It
 * serializes through the shapeless recipe codecs.
 */
public class VoodooPuppetRecipe extends ShapelessRecipe {
    /**
     * Copies the group, category, result and ingredients of an already parsed shapeless recipe.
     * The result is read with an empty registry access, and assemble never uses it.
     */
    public VoodooPuppetRecipe(ShapelessRecipe base) {
        super(base.getGroup(), base.category(), base.getResultItem(net.minecraft.core.RegistryAccess.EMPTY),
                base.getIngredients());
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Both conditions must hold, so a correct grid with an ownerless strand does not match.
        return super.matches(input, level) && !hair(input).isEmpty();
    }

    private static ItemStack hair(CraftingInput input) {
        // Only the first hair strand found decides. If it has neither an owner id nor a name, the
        // result is EMPTY even when a later strand is owned.
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.is(ModItems.HAIR_STRAND.get())) {
                return HairStrandItem.ownerId(stack) != null
                        || HairStrandItem.ownerName(stack) != null ? stack : ItemStack.EMPTY;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack hair = hair(input);
        if (hair.isEmpty()) return ItemStack.EMPTY;
        ItemStack puppet = new ItemStack(ModItems.VOODOO_PUPPET.get());
        String owner = HairStrandItem.ownerName(hair);
        UUID ownerId = HairStrandItem.ownerId(hair);
        if (owner != null) puppet.set(ModDataComponents.BOUND_TO.get(), owner);
        if (ownerId != null) puppet.set(ModDataComponents.BOUND_UUID.get(), ownerId);
        // A fresh id is drawn on each assemble call, so no two crafted puppets share one.
        puppet.set(ModDataComponents.PUPPET_ID.get(), UUID.randomUUID());
        return puppet;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.VOODOO_PUPPET.get();
    }

    public static class Serializer implements RecipeSerializer<VoodooPuppetRecipe> {
        /**
         * The reverse mapping returns the recipe unchanged, which works because this class is a
         * ShapelessRecipe and encodes in plain shapeless form.
         */
        private static final MapCodec<VoodooPuppetRecipe> CODEC = RecipeSerializer.SHAPELESS_RECIPE
                .codec().xmap(VoodooPuppetRecipe::new, recipe -> recipe);
        private static final StreamCodec<RegistryFriendlyByteBuf, VoodooPuppetRecipe> STREAM_CODEC =
                RecipeSerializer.SHAPELESS_RECIPE.streamCodec().map(VoodooPuppetRecipe::new, recipe -> recipe);

        @Override
        public MapCodec<VoodooPuppetRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, VoodooPuppetRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
