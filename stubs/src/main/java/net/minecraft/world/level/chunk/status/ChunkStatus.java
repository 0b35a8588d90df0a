// Stand-in for Minecraft's ChunkStatus: a chunk's generation stage.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
