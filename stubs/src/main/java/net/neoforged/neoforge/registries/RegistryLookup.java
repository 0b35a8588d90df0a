// Stand-in helper for NeoForge's registry access: finds a registry (built-in or NeoForge's) by its name.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

final class RegistryLookup {
    private RegistryLookup() {
    }

    static Registry<?> find(ResourceLocation registryName) {
        for (Registry<?> registry : BuiltInRegistries.inOrder()) {
            if (registry.key().location().equals(registryName)) {
                return registry;
            }
        }
        for (Registry<?> registry : NeoForgeRegistries.all()) {
            if (registry.key().location().equals(registryName)) {
                return registry;
            }
        }
        return null;
    }
}
