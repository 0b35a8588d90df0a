// Stand-in for Minecraft's LootTable: rolls its entries (each with a chance) through its functions into stacks.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of(), List.of());

    private final List<Entry> entries;
    private final List<LootItemFunction> functions;

    public LootTable(List<Entry> entries, List<LootItemFunction> functions) {
        this.entries = List.copyOf(entries);
        this.functions = List.copyOf(functions);
    }

    /** Rolls each entry by its chance and runs the table's functions on each stack. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        LootContext context = new LootContext(params, params.getLevel().getRandom());
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Entry entry : entries) {
            if (context.getRandom().nextFloat() < entry.chance()) {
                ItemStack stack = entry.stack().copy();
                for (LootItemFunction function : functions) {
                    stack = function.apply(stack, context);
                }
                if (!stack.isEmpty()) out.add(stack);
            }
        }
        return out;
    }

    public List<Entry> entries() {
        return new ArrayList<>(entries);
    }

    /** One possible drop and the chance it drops. */
    public record Entry(ItemStack stack, float chance) {
    }
}
