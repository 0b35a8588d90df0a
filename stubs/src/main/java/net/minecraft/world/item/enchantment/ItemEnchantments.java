// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack with their levels.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(), true);

    /** Enchantment id to level; reading needs registries in the ops to find the enchantments. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        private final Codec<java.util.Map<String, Integer>> levels = Codec.unboundedMap(Codec.STRING, Codec.INT);

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            java.util.Map<String, Integer> out = new java.util.LinkedHashMap<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> e : input.entrySet()) {
                out.put(e.getKey().getRegisteredName(), e.getIntValue());
            }
            return levels.encodeStart(ops, out);
        }

        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) {
                return DataResult.error(() -> "Enchantments can only be read with registries");
            }
            DataResult<java.util.Map<String, Integer>> read = levels.parse(ops, input);
            if (read.isError()) {
                return DataResult.error(read::message);
            }
            java.util.Optional<HolderLookup.RegistryLookup<Enchantment>> lookup = registryOps.lookup(Registries.ENCHANTMENT);
            if (lookup.isEmpty()) {
                return DataResult.error(() -> "No enchantment registry");
            }
            // Parsing starts from EMPTY, so the result always shows in tooltips, while the game
            // reads show_in_tooltip back when it is present.
            Mutable m = new Mutable(EMPTY);
            for (java.util.Map.Entry<String, Integer> e : read.getOrThrow().entrySet()) {
                ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                if (id == null) {
                    return DataResult.error(() -> "Bad enchantment id " + e.getKey());
                }
                java.util.Optional<Holder.Reference<Enchantment>> holder =
                        lookup.get().get(ResourceKey.create(Registries.ENCHANTMENT, id));
                if (holder.isEmpty()) {
                    return DataResult.error(() -> "Unknown enchantment " + id);
                }
                m.set(holder.get(), e.getValue());
            }
            return DataResult.success(m.toImmutable());
        }
    };

    final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;
    final boolean showInTooltip;

    ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments, boolean showInTooltip) {
        this.enchantments = enchantments;
        this.showInTooltip = showInTooltip;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    public boolean showInTooltip() {
        return showInTooltip;
    }

    public ItemEnchantments withTooltip(boolean show) {
        return new ItemEnchantments(enchantments, show);
    }

    /** One tooltip line per enchantment: its full name with level. */
    public void addToTooltip(Item.TooltipContext context, Consumer<Component> out, TooltipFlag flag) {
        if (!showInTooltip) {
            return;
        }
        // Lines come in insertion order here, while the game lists the enchantments in its
        // tooltip-order tag first.
        for (Object2IntMap.Entry<Holder<Enchantment>> e : enchantments.object2IntEntrySet()) {
            out.accept(Enchantment.getFullname(e.getKey(), e.getIntValue()));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && other.showInTooltip == showInTooltip
                && other.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() {
        return 31 * enchantments.hashCode() + (showInTooltip ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ItemEnchantments{enchantments=" + enchantments + ", showInTooltip=" + showInTooltip + "}";
    }

    /** A changeable copy, turned back with toImmutable. */
    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntLinkedOpenHashMap<>();
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments from) {
            this.enchantments.putAll(from.enchantments);
            this.showInTooltip = from.showInTooltip;
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                enchantments.removeInt(enchantment);
            } else {
                enchantments.put(enchantment, Math.min(level, Enchantment.MAX_LEVEL));
            }
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) {
                enchantments.merge(enchantment, Math.min(level, Enchantment.MAX_LEVEL), Integer::max);
            }
        }

        public void removeIf(Predicate<Holder<Enchantment>> test) {
            enchantments.keySet().removeIf(test);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return enchantments.getOrDefault(enchantment, 0);
        }

        public Set<Holder<Enchantment>> keySet() {
            return enchantments.keySet();
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments), showInTooltip);
        }
    }
}
