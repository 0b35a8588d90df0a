// Stand-in for Minecraft's StructurePlacement: where a structure set places structures.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
