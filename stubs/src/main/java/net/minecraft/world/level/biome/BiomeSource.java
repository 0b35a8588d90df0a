// Stand-in for Minecraft's BiomeSource: picks the biome at each quarter position.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** Biome sources are written by their biome set's first biome only (one kind is known here: fixed). */
    public static final Codec<BiomeSource> CODEC = Codec.unit(() -> new FixedBiomeSource(Holder.direct(new Biome(true, 0.8F, 0.4F))));

    protected abstract MapCodec<? extends BiomeSource> codec();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    public abstract Set<Holder<Biome>> possibleBiomes();
}
