// Stand-in for Minecraft's Structure: a structure.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
