// Stand-in for Minecraft's BlockGetter: something that holds block states by position.
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
}
