// Stand-in for Minecraft's ChunkAccess: a chunk's blocks by section.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
