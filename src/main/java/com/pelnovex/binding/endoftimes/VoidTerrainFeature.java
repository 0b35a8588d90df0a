/*
 * Hands the chunk containing the feature's placement origin to VoidTerrain.fill, which writes the
 * terrain into the world-gen level the context supplies.
 */
package com.pelnovex.binding.endoftimes;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Feature that fills the chunk it is placed in with VoidTerrain. */
public class VoidTerrainFeature extends Feature<NoneFeatureConfiguration> {
    public VoidTerrainFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Converting the origin block position to a ChunkPos means any origin inside a chunk
        // yields the same chunk-wide fill.
        VoidTerrain.fill(context.level(), new ChunkPos(context.origin()));
        // Success is reported whatever fill wrote.
        return true;
    }
}
