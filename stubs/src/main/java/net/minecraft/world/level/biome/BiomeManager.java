// Stand-in for Minecraft's BiomeManager: looks up biomes by position.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
