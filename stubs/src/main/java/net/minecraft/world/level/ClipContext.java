// Stand-in for Minecraft's ClipContext: what a ray trace through the blocks looks at.
package net.minecraft.world.level;

public class ClipContext {
}
