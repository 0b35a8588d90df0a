// Stand-in for NeoForge's ChunkRenderTypeSet: the block render layers a model draws into.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Iterable<RenderType> types) {
        // This stub keeps the types in the order they were given, while NeoForge's set iterates
        // them in the game's chunk buffer layer order whatever order they were passed in.
        this.types = new LinkedHashSet<>();
        types.forEach(this.types::add);
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    public static ChunkRenderTypeSet of(Iterable<RenderType> types) {
        return new ChunkRenderTypeSet(types);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }

    public List<RenderType> asList() {
        return List.copyOf(types);
    }
}
