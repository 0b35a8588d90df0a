// Stand-in for Minecraft's SimpleExplosionDamageCalculator: an explosion damage calculator with fixed settings.
package net.minecraft.world.level;

public class SimpleExplosionDamageCalculator extends ExplosionDamageCalculator {
}
