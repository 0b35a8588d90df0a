// Stand-in for Minecraft's BiomeManager: looks up the biome at a block position through a biome source.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final BiomeSource source;
    private final Climate.Sampler sampler;

    public BiomeManager(BiomeSource source, Climate.Sampler sampler) {
        this.source = source;
        this.sampler = sampler;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, sampler);
    }
}
