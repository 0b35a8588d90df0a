// Stand-in for the host's BiomeColors: biome tints at a position (every biome here has the default water).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class BiomeColors {
    /** The water colour of a plain biome; this host keeps no per-biome colours. */
    public static final int DEFAULT_WATER_COLOR = 0x3F76E4;

    private BiomeColors() {
    }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_WATER_COLOR;
    }
}
