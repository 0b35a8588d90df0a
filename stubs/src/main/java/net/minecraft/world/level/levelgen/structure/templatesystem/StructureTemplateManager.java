// Stand-in for Minecraft's StructureTemplateManager: the server's structure templates (none are loaded here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
