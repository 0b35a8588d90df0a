// Stand-in for Minecraft's CommandBuildContext: the registries that command arguments look values up in.
package net.minecraft.commands;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public class CommandBuildContext {
    private final RegistryAccess registryAccess;

    public CommandBuildContext(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /**
     * Takes no FeatureFlagSet, while Minecraft's simple also hides entries of disabled features.
     */
    public static CommandBuildContext simple(RegistryAccess registryAccess) {
        return new CommandBuildContext(registryAccess);
    }

    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess.registryOrThrow(key);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
