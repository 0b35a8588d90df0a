// Stand-in for Minecraft's WorldGenRegion: the level view handed to chunk generation.
package net.minecraft.server.level;

public class WorldGenRegion {
}
