// Stand-in for Minecraft's VoxelShape: a block's shape.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
