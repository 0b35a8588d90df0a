// Stand-in for Minecraft's ChunkStatus: the stages a chunk's generation goes through, in order.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only seven stages and leaves out some of Minecraft's, such as biomes, light and spawn, so
 * indexes differ from Minecraft's.
 */
public class ChunkStatus {
    private static final List<ChunkStatus> ORDER = new ArrayList<>();
    public static final ChunkStatus EMPTY = register("empty");
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts");
    public static final ChunkStatus NOISE = register("noise");
    public static final ChunkStatus SURFACE = register("surface");
    public static final ChunkStatus CARVERS = register("carvers");
    public static final ChunkStatus FEATURES = register("features");
    public static final ChunkStatus FULL = register("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    private static ChunkStatus register(String name) {
        ChunkStatus status = new ChunkStatus(name, ORDER.size());
        ORDER.add(status);
        return status;
    }

    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : ORDER) {
            if (status.name.equals(name)) return status;
        }
        return EMPTY;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
