// Stand-in for NeoForge's ICustomIngredient: an ingredient that matches stacks by its own test (wrapped in an Ingredient).
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public interface ICustomIngredient {
    boolean test(ItemStack stack);

    /** The stacks this ingredient shows (and that match it). */
    Stream<ItemStack> getItems();

    boolean isSimple();

    default Ingredient toVanilla() {
        return new Ingredient(this);
    }
}
