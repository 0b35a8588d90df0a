// Stand-in for Minecraft's ResourceManager: finds the files of the packs (here: on the class path, under one root).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** The resources under {@code root/<namespace>/<path>} on the class path ("data" for the server, "assets" for the client). */
    static ResourceManager classPath(String root) {
        return location -> {
            String path = root + "/" + location.getNamespace() + "/" + location.getPath();
            URL url = ResourceManager.class.getClassLoader().getResource(path);
            if (url == null) return Optional.empty();
            return Optional.of(new Resource(() -> {
                InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(path);
                if (in == null) throw new IOException("Resource vanished: " + path);
                return in;
            }));
        };
    }
}
