// Stand-in for Minecraft's DeathMessageType: how a death by a damage type is reported.
package net.minecraft.world.damagesource;

public enum DeathMessageType {
    DEFAULT,
    FALL_VARIANTS,
    INTENTIONAL_GAME_DESIGN
}
