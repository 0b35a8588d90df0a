// Stand-in for Minecraft's ExplosionDamageCalculator: decides what an explosion breaks and hurts.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
