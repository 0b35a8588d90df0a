// Stand-in for Minecraft's ChunkPos: a chunk's column position.
package net.minecraft.world.level;

public class ChunkPos {
}
