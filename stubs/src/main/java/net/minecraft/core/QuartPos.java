// Stand-in for Minecraft's QuartPos: conversions between block and quarter (biome) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }
}
