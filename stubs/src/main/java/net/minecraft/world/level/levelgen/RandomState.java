// Stand-in for Minecraft's RandomState: the seeded random state of world generation.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
