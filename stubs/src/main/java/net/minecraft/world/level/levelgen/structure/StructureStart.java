// Stand-in for Minecraft's StructureStart: a generated structure's start.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
