// Stand-in for JEI's UidContext: whether a subtype is asked for an ingredient or for a recipe.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
