// Stand-in for Minecraft's BlockAndTintGetter: a block getter that also gives biome tints.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
