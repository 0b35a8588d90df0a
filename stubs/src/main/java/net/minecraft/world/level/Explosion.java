// Stand-in for Minecraft's Explosion: an explosion.
package net.minecraft.world.level;

public class Explosion {
}
