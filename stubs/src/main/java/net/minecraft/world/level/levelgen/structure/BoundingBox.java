// Stand-in for Minecraft's BoundingBox: an integer box of blocks.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
