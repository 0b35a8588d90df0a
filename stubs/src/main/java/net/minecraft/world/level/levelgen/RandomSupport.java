// Stand-in for Minecraft's RandomSupport: seed helpers.
package net.minecraft.world.level.levelgen;

public final class RandomSupport {
    private RandomSupport() {
    }
}
