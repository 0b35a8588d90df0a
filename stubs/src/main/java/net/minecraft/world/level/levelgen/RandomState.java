// Stand-in for Minecraft's RandomState: world generation's randomness, seeded from the world seed.
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;
    private final Map<ResourceLocation, PositionalRandomFactory> factories = new HashMap<>();

    public RandomState(long seed) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    public long seed() {
        return seed;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    /** A positional random factory for a name, seeded from the world seed and the name. */
    public synchronized PositionalRandomFactory getOrCreateRandomFactory(ResourceLocation name) {
        return factories.computeIfAbsent(name, n -> new PositionalRandomFactory(seed ^ (long) n.toString().hashCode() * 0x9E3779B97F4A7C15L));
    }
}
