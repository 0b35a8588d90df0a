// Stand-in for Minecraft's RegionFile: a region file of chunks.
package net.minecraft.world.level.chunk.storage;

public class RegionFile {
}
