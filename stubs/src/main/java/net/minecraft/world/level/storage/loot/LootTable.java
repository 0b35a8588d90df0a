// Stand-in for Minecraft's LootTable: rolls its entries (each with a chance) through its functions into stacks, then the global loot modifiers.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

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
        return rollModified(new LootContext(params, params.getLevel().getRandom()));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return rollModified(new LootContext(params, new net.minecraft.world.level.levelgen.LegacyRandomSource(seed)));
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
        for (ItemStack stack : rollModified(context)) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(empty.size() - 1), stack);
        }
    }

    /** The roll without the global loot modifiers. */
    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        roll(context).forEach(output);
    }

    /** The roll, then each of the server's global loot modifiers in turn on what it gave. */
    private ObjectArrayList<ItemStack> rollModified(LootContext context) {
        ObjectArrayList<ItemStack> loot = roll(context);
        MinecraftServer server = context.getLevel().getServer();
        if (server != null) {
            for (IGlobalLootModifier modifier : server.getLootModifierManager().getAllLootMods()) {
                loot = modifier.apply(loot, context);
            }
        }
        return loot;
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
