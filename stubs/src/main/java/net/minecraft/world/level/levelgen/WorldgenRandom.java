// Stand-in for Minecraft's WorldgenRandom: a random source with the world-generation seedings.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource source) {
        super(source.nextLong());
    }

    /** Seeds from the world seed and a chunk's lowest block corner; returns the seed used. */
    public long setDecorationSeed(long worldSeed, int x, int z) {
        setSeed(worldSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = (long) x * a + (long) z * b ^ worldSeed;
        setSeed(seed);
        return seed;
    }

    /** Seeds for the feature of the given index in a decoration step, from the chunk's decoration seed. */
    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }
}
