// Stand-in for Minecraft's StructureManager: looks up structures in a level.
package net.minecraft.world.level;

public class StructureManager {
}
