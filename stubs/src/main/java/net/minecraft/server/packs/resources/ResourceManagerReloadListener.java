// Stand-in for Minecraft's ResourceManagerReloadListener: a listener run when resources reload.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
}
