/*
 * Defines configured-feature keys for two cloud tree shapes and a sapling grower that refers to
 * them by key, so the features themselves are looked up in the registry only when a tree grows.
 */
package com.pelnovex.binding.worldgen;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Cloud tree feature keys and the grower that picks between them (the wide variant with a 0.3 chance). */
public final class ModTrees {
    private ModTrees() {}

    public static final ResourceKey<ConfiguredFeature<?, ?>> CLOUD_TREE = key("cloud_tree");
    public static final ResourceKey<ConfiguredFeature<?, ?>> WIDE_CLOUD_TREE = key("wide_cloud_tree");

    /**
     * The two empty slots before the keys are the mega-tree options and the two after are the
     * variants used near flowers, so this grower never makes a 2×2 tree.
     */
    public static final TreeGrower CLOUD = new TreeGrower("binding_cloud", 0.3f,
            Optional.empty(), Optional.empty(),
            Optional.of(CLOUD_TREE), Optional.of(WIDE_CLOUD_TREE),
            Optional.empty(), Optional.empty());

    private static ResourceKey<ConfiguredFeature<?, ?>> key(String name) {
        return ResourceKey.create(Registries.CONFIGURED_FEATURE, ResourceLocation.fromNamespaceAndPath("binding", name));
    }
}
