/*
 * Holds the resource key for the cloud valley biome in the binding namespace, so code can look the
 * biome up in the biome registry.
 */
package com.pelnovex.binding.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** Biome resource keys. */
public final class ModBiomes {
    private ModBiomes() {}

    /** Key of the cloud valley biome. */
    public static final ResourceKey<Biome> CLOUD_VALLEY =
            ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("binding", "cloud_valley"));
}
