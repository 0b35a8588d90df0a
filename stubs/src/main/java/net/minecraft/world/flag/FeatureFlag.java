// Stand-in for Minecraft's FeatureFlag: one switchable game feature, a bit within its universe.
package net.minecraft.world.flag;

public final class FeatureFlag {
    final String universe;
    final long mask;

    FeatureFlag(String universe, int bit) {
        this.universe = universe;
        this.mask = 1L << bit;
    }
}
