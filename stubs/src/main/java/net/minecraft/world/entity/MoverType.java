// Stand-in for Minecraft's MoverType: what moves an entity in Entity.move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
