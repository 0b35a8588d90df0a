// Stand-in for Minecraft's PotionBrewing: which ingredient turns which potion into which, at a brewing stand.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

public class PotionBrewing {
    private final List<Mix> potionMixes;
    private final List<Recipe> recipes;

    PotionBrewing(List<Mix> potionMixes, List<Recipe> recipes) {
        this.potionMixes = potionMixes;
        this.recipes = recipes;
    }

    /** The server's brewing: what the mods add to it when NeoForge posts {@link RegisterBrewingRecipesEvent}. */
    public static PotionBrewing bootstrap(RegistryAccess registryAccess) {
        // This starts from an empty builder, so only what event listeners add exists. Minecraft
        // first adds its own mixes, such as nether wart turning water into awkward, before posting
        // the event.
        Builder builder = new Builder();
        NeoForge.EVENT_BUS.post(new RegisterBrewingRecipesEvent(builder, registryAccess));
        return builder.build();
    }

    /**
     * No container mixes exist here, so no ingredient turns a potion into a splash or lingering
     * one, as Minecraft's gunpowder and dragon's breath do.
     */
    public boolean isIngredient(ItemStack stack) {
        for (Mix m : potionMixes) {
            if (m.ingredient.test(stack)) {
                return true;
            }
        }
        for (Recipe r : recipes) {
            if (r.ingredient.test(stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMix(ItemStack potion, ItemStack ingredient) {
        return !mix(ingredient, potion).isEmpty();
    }

    /** The brewed result, or EMPTY when nothing brews from these two. */
    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        for (Recipe r : recipes) {
            if (r.input.test(potion) && r.ingredient.test(ingredient)) {
                return r.output.copy();
            }
        }
        PotionContents contents = potion.get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return ItemStack.EMPTY;
        }
        for (Mix m : potionMixes) {
            if (contents.is(m.from) && m.ingredient.test(ingredient)) {
                ItemStack out = potion.copyWithCount(1);
                out.set(DataComponents.POTION_CONTENTS, contents.withPotion(m.to));
                return out;
            }
        }
        return ItemStack.EMPTY;
    }

    record Mix(Holder<Potion> from, Ingredient ingredient, Holder<Potion> to) {
    }

    record Recipe(Ingredient input, Ingredient ingredient, ItemStack output) {
    }

    /** Collects potion mixes and item recipes. */
    public static class Builder {
        private final List<Mix> potionMixes = new ArrayList<>();
        private final List<Recipe> recipes = new ArrayList<>();

        public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
            potionMixes.add(new Mix(from, Ingredient.of(ingredient), to));
        }

        public void addRecipe(Ingredient input, Ingredient ingredient, ItemStack output) {
            recipes.add(new Recipe(input, ingredient, output));
        }

        public PotionBrewing build() {
            return new PotionBrewing(List.copyOf(potionMixes), List.copyOf(recipes));
        }
    }
}
