// Stand-in for Minecraft's Heightmap: the highest block of each column by kind.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
