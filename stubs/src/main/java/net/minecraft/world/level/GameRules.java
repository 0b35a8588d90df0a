// Stand-in for Minecraft's GameRules: the game rules of a level.
package net.minecraft.world.level;

public class GameRules {
}
