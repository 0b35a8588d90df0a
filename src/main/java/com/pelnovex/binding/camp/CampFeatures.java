/*
 * Registers one camp feature per cult with the mod's feature register, each created lazily by its
 * supplier and tied to that cult; calling init only forces the class to load so the three static
 * registrations run.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.registry.ModFeatures;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The camp features, one per cult. */
public final class CampFeatures {
    private CampFeatures() {}

    /**
     * The registered name becomes this feature's registry path, and the holder is bound only once
     * the registry has been filled, so get() must not be called before then.
     */
    public static final DeferredHolder<Feature<?>, CampFeature> WATCHFUL_CAMP =
            ModFeatures.FEATURES.register("watchful_camp",
                    () -> new CampFeature(NoneFeatureConfiguration.CODEC, Cult.WATCHFUL));

    public static final DeferredHolder<Feature<?>, CampFeature> DROWNED_CAMP =
            ModFeatures.FEATURES.register("drowned_camp",
                    () -> new CampFeature(NoneFeatureConfiguration.CODEC, Cult.DROWNED));

    public static final DeferredHolder<Feature<?>, CampFeature> FLESH_WED_CAMP =
            ModFeatures.FEATURES.register("flesh_wed_camp",
                    () -> new CampFeature(NoneFeatureConfiguration.CODEC, Cult.FLESH_WED));

    /** Class-load only: the registrations themselves are what matter. */
    static void init() {}
}
