// Stand-in for Minecraft's Registry: the values of one kind, keyed by ResourceLocation.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable
    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    @Nullable
    T get(@Nullable ResourceLocation location);

    @Nullable
    T get(@Nullable ResourceKey<T> key);

    default Optional<T> getOptional(@Nullable ResourceLocation location) {
        return Optional.ofNullable(get(location));
    }

    default Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return Optional.ofNullable(get(key));
    }

    boolean containsKey(ResourceLocation location);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<T> stream();

    int size();

    Holder<T> wrapAsHolder(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }

    HolderLookup.RegistryLookup<T> asLookup();

    default Codec<T> byNameCodec() {
        // Encoding a value that is not registered gives the text "null" here, because getKey
        // returns null. Minecraft's name codec fails with an error instead.
        return Codec.STRING.comapFlatMap(text -> {
            ResourceLocation location = ResourceLocation.tryParse(text);
            T value = location == null ? null : get(location);
            return value == null ? com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + text)
                    : com.mojang.serialization.DataResult.success(value);
        }, value -> String.valueOf(getKey(value)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T register(Registry<? super T> registry, ResourceLocation location, T value) {
        ((WritableRegistry) registry).register(ResourceKey.create((ResourceKey) registry.key(), location), value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation location, T value) {
        return ((WritableRegistry<T>) registry).register(ResourceKey.create(registry.key(), location), value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <V, T extends V> T register(Registry<? super T> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry) registry).register(key, value);
        return value;
    }
}
