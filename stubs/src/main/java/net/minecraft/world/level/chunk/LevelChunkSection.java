// Stand-in for Minecraft's LevelChunkSection: a 16-block cube of block states.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
