// Stand-in for Minecraft's Shapes: voxel shape helpers.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private Shapes() {
    }
}
