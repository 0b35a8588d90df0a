// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry, filled once the entry is registered.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
                                                               ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** Called when the entry is registered (and on first access): looks the value up in its registry. */
    void bind(Registry<R> registry) {
        R found = registry.get(key);
        if (found != null) {
            value = found;
        }
    }

    @SuppressWarnings("unchecked")
    private R resolve() {
        if (value == null) {
            // A registry that cannot be found by name leaves the value unbound here, so get throws
            // NullPointerException; NeoForge throws IllegalStateException for a missing registry.
            Registry<R> registry = (Registry<R>) RegistryLookup.find(key.registry());
            if (registry != null) {
                bind(registry);
            }
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R found = resolve();
        if (found == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) found;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return resolve() != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return other == key;
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Only another DeferredHolder with the same key is equal here; NeoForge's equals also
        // accepts any reference holder of that key.
        return o instanceof DeferredHolder<?, ?> h && h.key == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
