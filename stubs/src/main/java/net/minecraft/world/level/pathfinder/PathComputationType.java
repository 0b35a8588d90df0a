// Stand-in for Minecraft's PathComputationType: whether a path is sought over land, through water or through air.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
