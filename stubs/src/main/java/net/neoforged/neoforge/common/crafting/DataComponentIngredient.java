// Stand-in for NeoForge's DataComponentIngredient: matches items that carry given data component values.
package net.neoforged.neoforge.common.crafting;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

public class DataComponentIngredient implements ICustomIngredient {
    private final Set<Item> items;
    private final DataComponentType<?> type;
    private final Object value;
    private final boolean strict;

    private DataComponentIngredient(Set<Item> items, DataComponentType<?> type, Object value, boolean strict) {
        this.items = items;
        this.type = type;
        this.value = value;
        this.strict = strict;
    }

    /** An ingredient for any of {@code items} whose component {@code type} equals {@code value}. */
    public static <T> Ingredient of(boolean strict, DataComponentType<? super T> type, T value, ItemLike... items) {
        Set<Item> set = new java.util.LinkedHashSet<>();
        for (ItemLike item : items) {
            set.add(item.asItem());
        }
        return new DataComponentIngredient(set, type, value, strict).toVanilla();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Stream<ItemStack> getItems() {
        return items.stream().map(item -> {
            ItemStack stack = new ItemStack(item);
            stack.set((DataComponentType<Object>) type, value);
            return stack;
        });
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public boolean test(ItemStack stack) {
        // Compares only the one component and ignores strict, unlike NeoForge, where a strict
        // ingredient needs the stack's component changes to equal the given ones exactly rather
        // than just contain them.
        return items.contains(stack.getItem()) && Objects.equals(stack.get(type), value);
    }

    public boolean isStrict() {
        return strict;
    }
}
