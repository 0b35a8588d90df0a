// Stand-in for Minecraft's Biomes: the keys of the built-in biomes.
package net.minecraft.world.level.biome;

public final class Biomes {
    private Biomes() {
    }
}
