/*
 * Holds the deferred registrations for the realm: a chunk generator codec in its own register
 * under the "binding" namespace, and nine world features added to the shared ModFeatures.FEATURES
 * register. Every feature except the pool is built with NoneFeatureConfiguration's codec. The pool
 * takes BlockStateConfiguration, so its configured form must supply a block state. Each supplier
 * only runs when the register creates the entry.
 */
package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.registry.ModFeatures;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Everything the Viscera Realm is made of, registered under one roof.
 */
public final class RealmFeatures {

    /**
     * The class only holds static registrations and is never instantiated.
     */
    private RealmFeatures() {
    }

    /**
     * Chunk generators go into their own register here, while the features below reuse the common
     * feature register.
     */
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "binding");
    /**
     * The supplier hands back the generator's existing static codec rather than building a new
     * one.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<VisceraChunkGenerator>> VISCERA =
            CHUNK_GENERATORS.register("viscera", () -> VisceraChunkGenerator.CODEC);

    /**
     * great_pit is registered without the "viscera/" prefix that the other feature ids carry.
     */
    public static final DeferredHolder<Feature<?>, GreatPitFeature> GREAT_PIT =
            ModFeatures.FEATURES.register("great_pit", () -> new GreatPitFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, GutLoopFeature> GUT_LOOP =
            ModFeatures.FEATURES.register("viscera/gut_loop", () -> new GutLoopFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, HangingOrganFeature> HANGING_ORGAN =
            ModFeatures.FEATURES.register("viscera/hanging_organ", () -> new HangingOrganFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, TeethFeature> TEETH =
            ModFeatures.FEATURES.register("viscera/teeth", () -> new TeethFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, OrganClusterFeature> ORGAN_CLUSTER =
            ModFeatures.FEATURES.register("viscera/organ_cluster", () -> new OrganClusterFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, EyePatchFeature> EYE_PATCH =
            ModFeatures.FEATURES.register("viscera/eye_patch", () -> new EyePatchFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, MembraneFeature> MEMBRANE =
            ModFeatures.FEATURES.register("viscera/membrane", () -> new MembraneFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, SinewStrandFeature> SINEW_STRAND =
            ModFeatures.FEATURES.register("viscera/sinew_strand", () -> new SinewStrandFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, FleshPoolFeature> POOL =
            ModFeatures.FEATURES.register("viscera/pool", () -> new FleshPoolFeature(BlockStateConfiguration.CODEC));

    /** Nudges the class loader: static registration runs when the registers are touched. */
    public static void init() {
    }
}
