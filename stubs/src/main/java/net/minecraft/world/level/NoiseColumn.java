// Stand-in for Minecraft's NoiseColumn: a column of block states from a chunk generator.
package net.minecraft.world.level;

public class NoiseColumn {
}
