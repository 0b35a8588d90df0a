// Stand-in for Minecraft's BiomeSource: picks the biome of each position.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
}
