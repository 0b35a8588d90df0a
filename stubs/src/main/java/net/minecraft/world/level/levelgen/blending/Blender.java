// Stand-in for Minecraft's Blender: blends old and new terrain.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
