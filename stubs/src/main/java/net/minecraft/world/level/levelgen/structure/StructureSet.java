// Stand-in for Minecraft's StructureSet: a set of structures with their placement.
package net.minecraft.world.level.levelgen.structure;

public record StructureSet(java.util.List<StructureSet.StructureSelectionEntry> structures, net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement) {
}
