// Stand-in for Minecraft's ChunkGenerator: generates the chunks of a level.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
