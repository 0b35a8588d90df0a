// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source.
package net.minecraft.server.level;

public class ServerChunkCache {
}
