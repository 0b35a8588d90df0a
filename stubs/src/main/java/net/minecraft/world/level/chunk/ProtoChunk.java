// Stand-in for Minecraft's ProtoChunk: a chunk being generated.
package net.minecraft.world.level.chunk;

public class ProtoChunk extends ChunkAccess {
}
