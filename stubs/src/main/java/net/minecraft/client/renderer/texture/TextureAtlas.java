// Stand-in for the host's TextureAtlas: places each named 16x16 sprite in the next cell of a grid.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas implements AutoCloseable {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final int CELLS = 64;
    private static final int CELL = 16;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Any unknown name gets a new 16x16 cell here, unlike the game's atlas, which returns its
     * missing-texture sprite.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int index = sprites.size() % (CELLS * CELLS);
            return new TextureAtlasSprite(location, new SpriteContents(n, CELL, CELL), CELLS * CELL, CELLS * CELL,
                    index % CELLS * CELL, index / CELLS * CELL);
        });
    }

    @Override
    public void close() {
        sprites.clear();
    }
}
