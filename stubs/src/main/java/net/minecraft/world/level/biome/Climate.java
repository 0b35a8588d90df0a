// Stand-in for Minecraft's Climate: the climate sampler that biome sources read.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** Samples the climate at quarter positions, from the world seed. */
    public static class Sampler {
        private final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }

        public long seed() {
            return seed;
        }
    }
}
