// Stand-in for Minecraft's BooleanOp: a boolean operation on shapes.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
}
