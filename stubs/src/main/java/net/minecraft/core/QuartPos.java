// Stand-in for Minecraft's QuartPos: conversions between block and quarter (4-block biome cell) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
