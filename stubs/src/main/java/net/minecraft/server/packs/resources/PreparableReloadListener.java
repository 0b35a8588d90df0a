// Stand-in for Minecraft's PreparableReloadListener: something told when the resources are (re)loaded.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Runs the reload against the given resources. */
    void reload(ResourceManager resourceManager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
