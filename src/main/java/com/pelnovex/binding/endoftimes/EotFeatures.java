/*
 * Registers VoidTerrainFeature under "void_terrain" in the shared ModFeatures register, using
 * NoneFeatureConfiguration's codec so the feature carries no settings. The supplier delays
 * construction until that register runs.
 */
package com.pelnovex.binding.endoftimes;

import com.pelnovex.binding.registry.ModFeatures;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class EotFeatures {
    private EotFeatures() {
    }

    public static final DeferredHolder<Feature<?>, VoidTerrainFeature> VOID_TERRAIN =
            ModFeatures.FEATURES.register("void_terrain",
                    () -> new VoidTerrainFeature(NoneFeatureConfiguration.CODEC));

    // Calling this loads the class so the registration above is made.
    static void init() {
    }
}
