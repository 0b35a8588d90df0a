// Stand-in for Minecraft's ResourceManager: looks up resources of the packs.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
