// Stand-in for Minecraft's ChargedProjectiles: the ammunition loaded into a crossbow.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    public static final com.mojang.serialization.Codec<ChargedProjectiles> CODEC = ItemStack.CODEC.listOf()
            .xmap(ChargedProjectiles::of, c -> c.items);
    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(ItemStack stack) {
        return new ChargedProjectiles(List.of(stack.copy()));
    }

    public static ChargedProjectiles of(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack s : stacks) {
            copies.add(s.copy());
        }
        return new ChargedProjectiles(List.copyOf(copies));
    }

    public boolean contains(Item item) {
        return items.stream().anyMatch(s -> s.is(item));
    }

    public List<ItemStack> getItems() {
        // Copies once into a new mutable list; Minecraft's returns a Guava transformed view that
        // copies a stack on each read.
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack s : items) {
            copies.add(s.copy());
        }
        return copies;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChargedProjectiles c) || c.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), c.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (ItemStack s : items) {
            h = 31 * h + ItemStack.hashItemAndComponents(s);
        }
        return h;
    }

    @Override
    public String toString() {
        return "ChargedProjectiles[items=" + items + "]";
    }
}
