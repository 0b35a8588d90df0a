// Stand-in for Minecraft's Ingredient: a test that a stack is one of some items (or passes a custom test).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    /** {"item": id} or {"tag": id}, or a list of those. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, Ingredient input) {
            List<T> parts = new ArrayList<>();
            for (Value v : input.values) {
                parts.add(ops.createMap(java.util.Map.of(v instanceof TagValue ? "tag" : "item",
                        ops.createString(v.describe().replace("#", "")))));
            }
            return DataResult.success(parts.size() == 1 ? parts.get(0) : ops.createList(parts.stream()));
        }

        @Override
        public <T> DataResult<Ingredient> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            List<T> parts = new ArrayList<>();
            DataResult<java.util.stream.Stream<T>> list = ops.getStream(input);
            if (list.isSuccess()) {
                list.getOrThrow().forEach(parts::add);
            } else {
                parts.add(input);
            }
            List<Value> values = new ArrayList<>();
            for (T part : parts) {
                DataResult<java.util.Map<String, T>> map = ops.getMap(part);
                if (map.isError()) {
                    return DataResult.error(() -> "Not an ingredient: " + part);
                }
                java.util.Map<String, T> m = map.getOrThrow();
                if (m.containsKey("tag")) {
                    ResourceLocation tag = ResourceLocation.tryParse(ops.getStringValue(m.get("tag")).result().orElse(""));
                    if (tag == null) {
                        return DataResult.error(() -> "Bad tag in " + part);
                    }
                    values.add(new TagValue(TagKey.create(net.minecraft.core.registries.Registries.ITEM, tag)));
                } else {
                    String id = ops.getStringValue(m.get("item")).result().orElse("");
                    ResourceLocation rl = ResourceLocation.tryParse(id);
                    Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
                    if (item == null) {
                        return DataResult.error(() -> "Unknown item '" + id + "'");
                    }
                    values.add(new ItemValue(new ItemStack(item)));
                }
            }
            return DataResult.success(values.isEmpty() ? EMPTY : new Ingredient(values, null));
        }
    };

    /** The stacks the ingredient stands for, sent as a list; read back as an item list. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list())
                    .map(list -> of(list.stream()), ingredient -> Arrays.asList(ingredient.getItems()));

    private final List<Value> values;
    @Nullable
    private final ICustomIngredient custom;

    private Ingredient(List<Value> values, @Nullable ICustomIngredient custom) {
        this.values = values;
        this.custom = custom;
    }

    public Ingredient(ICustomIngredient custom) {
        this(List.of(), custom);
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<Value> values = stacks.filter(s -> !s.isEmpty()).<Value>map(ItemValue::new).toList();
        return values.isEmpty() ? EMPTY : new Ingredient(values, null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(new TagValue(tag)), null);
    }

    @Nullable
    public ICustomIngredient getCustomIngredient() {
        return custom;
    }

    public boolean isCustom() {
        return custom != null;
    }

    /** Every stack this ingredient stands for. */
    public ItemStack[] getItems() {
        if (custom != null) {
            return custom.getItems().toArray(ItemStack[]::new);
        }
        // Builds a new array on each call. Minecraft builds the array once and returns that same
        // array afterwards.
        return values.stream().flatMap(Value::stacks).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (custom != null) {
            return custom.test(stack);
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        for (Value v : values) {
            if (v.test(stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return custom == null && values.isEmpty();
    }

    public boolean hasNoItems() {
        return getItems().length == 0;
    }

    public boolean isSimple() {
        return custom == null || custom.isSimple();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && i.values.equals(values) && java.util.Objects.equals(i.custom, custom);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** One part of an ingredient: an item, or an item tag. */
    private interface Value {
        boolean test(ItemStack stack);

        Stream<ItemStack> stacks();

        String describe();
    }

    private record ItemValue(ItemStack item) implements Value {
        @Override
        public boolean test(ItemStack stack) {
            return stack.is(item.getItem());
        }

        @Override
        public Stream<ItemStack> stacks() {
            return Stream.of(item);
        }

        @Override
        public String describe() {
            return String.valueOf(BuiltInRegistries.ITEM.getKey(item.getItem()));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemValue v && v.item.getItem() == item.getItem() && v.item.getCount() == item.getCount();
        }

        @Override
        public int hashCode() {
            return item.getItem().hashCode();
        }
    }

    private record TagValue(TagKey<Item> tag) implements Value {
        @Override
        public boolean test(ItemStack stack) {
            return stack.is(tag);
        }

        @Override
        public Stream<ItemStack> stacks() {
            List<ItemStack> out = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                out.add(new ItemStack(h));
            }
            return out.stream();
        }

        @Override
        public String describe() {
            return "#" + tag.location();
        }
    }
}
