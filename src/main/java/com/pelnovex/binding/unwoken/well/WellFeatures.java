/*
 * Registers the well's feature as "well_of_the_unwoken" with the no-configuration codec. Calling
 * init() loads the class so that the registration runs.
 */
package com.pelnovex.binding.unwoken.well;

import com.pelnovex.binding.registry.ModFeatures;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Registration handle for the Well of the Unwoken's feature. */
public final class WellFeatures {
    private WellFeatures() {}

    /**
     * The supplier builds the feature only when the register runs it.
     */
    public static final DeferredHolder<Feature<?>, WellFeature> WELL =
        ModFeatures.FEATURES.register("well_of_the_unwoken",
            () -> new WellFeature(NoneFeatureConfiguration.CODEC));

    public static void init() {}
}
