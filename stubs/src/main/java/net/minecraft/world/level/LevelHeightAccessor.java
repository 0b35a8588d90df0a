// Stand-in for Minecraft's LevelHeightAccessor: a level's height range.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
}
