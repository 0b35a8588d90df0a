// Stand-in for Minecraft's ChunkGeneratorStructureState: structure placement state of a chunk generator.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
