// Stand-in for Minecraft's LevelAccessor: a level that blocks can be written to.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
