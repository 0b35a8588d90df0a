// Stand-in for Minecraft's StructureStart: a structure started in a chunk, with its bounding box.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;

public class StructureStart {
    @Nullable
    private final Structure structure;
    private final BoundingBox boundingBox;

    public StructureStart(@Nullable Structure structure, BoundingBox boundingBox) {
        this.structure = structure;
        this.boundingBox = boundingBox;
    }

    public boolean isValid() {
        return structure != null;
    }

    @Nullable
    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
