// Stand-in for Minecraft's CollisionContext: who is colliding.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
