// Stand-in for Minecraft's LevelTicks: a level's pending scheduled ticks of one kind.
package net.minecraft.world.ticks;

import java.util.function.Consumer;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks<T> {
    private final Consumer<BoundingBox> clear;

    public LevelTicks(Consumer<BoundingBox> clear) {
        this.clear = clear;
    }

    /** Drops every pending tick at a position inside the box. */
    public void clearArea(BoundingBox box) {
        clear.accept(box);
    }
}
