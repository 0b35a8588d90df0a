package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.registry.ModFeatures;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The heart cluster's feature registrar: a thin static accessor over the {@link ModFeatures}
 * registry, holding the {@link HeartCocoonFeature} type.
 */
public final class HeartFeatures {
    private HeartFeatures() {
    }

    /** The cocoon scatter. */
    public static final DeferredHolder<Feature<?>, HeartCocoonFeature> GREAT_HEART_COCOON =
            ModFeatures.FEATURES.register("great_heart_cocoon", () -> new HeartCocoonFeature(NoneFeatureConfiguration.CODEC));

    /**
     * Empty; calling it loads this class, so the feature registration above runs.
     */
    public static void init() {
    }
}
