/*
 * Registers five world-generation features under the binding namespace, each built lazily by its
 * supplier. All are parameterised with NoneFeatureConfiguration.CODEC, so a configured feature
 * built on them carries no settings of its own.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.worldgen.CloudClusterFeature;
import com.pelnovex.binding.worldgen.DeepMonolithFeature;
import com.pelnovex.binding.worldgen.EldritchPitFeature;
import com.pelnovex.binding.worldgen.EyeSpireFeature;
import com.pelnovex.binding.worldgen.SunkenShrineFeature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModFeatures {

    /**
     * Holders stay empty until registration for this register has run.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "binding");

    /**
     * Holders are typed to the concrete feature class, so callers get a CloudClusterFeature
     * without a cast.
     */
    public static final DeferredHolder<Feature<?>, CloudClusterFeature> CLOUD_CLUSTER =
            FEATURES.register("cloud_cluster", () -> new CloudClusterFeature(NoneFeatureConfiguration.CODEC));

    public static final DeferredHolder<Feature<?>, EyeSpireFeature> EYE_SPIRE =
            FEATURES.register("eye_spire", () -> new EyeSpireFeature(NoneFeatureConfiguration.CODEC));

    public static final DeferredHolder<Feature<?>, EldritchPitFeature> ELDRITCH_PIT =
            FEATURES.register("eldritch_pit", () -> new EldritchPitFeature(NoneFeatureConfiguration.CODEC));

    public static final DeferredHolder<Feature<?>, DeepMonolithFeature> DEEP_MONOLITH =
            FEATURES.register("deep_monolith", () -> new DeepMonolithFeature(NoneFeatureConfiguration.CODEC));

    public static final DeferredHolder<Feature<?>, SunkenShrineFeature> SUNKEN_SHRINE =
            FEATURES.register("sunken_shrine", () -> new SunkenShrineFeature(NoneFeatureConfiguration.CODEC));
}
