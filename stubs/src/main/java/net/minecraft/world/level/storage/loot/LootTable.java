// Stand-in for Minecraft's LootTable: rolls its entries (each with a chance) through its functions into stacks.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.Container;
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
        return roll(new LootContext(params, params.getLevel().getRandom()));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return roll(new LootContext(params, new net.minecraft.world.level.levelgen.LegacyRandomSource(seed)));
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        getRandomItems(params).forEach(output);
    }

    /** Rolls the table (seeded when the seed is not 0) and puts the stacks into random empty slots of the container. */
    public void fill(Container container, LootParams params, long seed) {
        LootContext context = new LootContext(params, seed == 0L ? params.getLevel().getRandom()
                : new net.minecraft.world.level.levelgen.LegacyRandomSource(seed));
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) empty.add(i);
        }
        java.util.Collections.shuffle(empty, new java.util.Random(context.getRandom().nextLong()));
        for (ItemStack stack : roll(context)) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(empty.size() - 1), stack);
        }
    }

    protected ObjectArrayList<ItemStack> roll(LootContext context) {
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
