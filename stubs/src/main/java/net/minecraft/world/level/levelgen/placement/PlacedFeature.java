// Stand-in for Minecraft's PlacedFeature: a configured feature with the placement modifiers that choose where it is placed.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class PlacedFeature {
    private final Holder<ConfiguredFeature<?, ?>> feature;
    private final List<Modifier> placement;

    public PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<Modifier> placement) {
        this.feature = feature;
        this.placement = List.copyOf(placement);
    }

    public Holder<ConfiguredFeature<?, ?>> feature() {
        return feature;
    }

    /** One placement modifier: the positions one position leads to (none, itself moved, or several). */
    @FunctionalInterface
    public interface Modifier {
        List<BlockPos> positions(WorldGenLevel level, PlacedFeature top, RandomSource random, BlockPos pos);
    }

    /** Places the feature at each position the modifiers lead to from the origin, one after another; true if any placed. */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(level, generator, random, origin, 0);
    }

    private boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos, int step) {
        if (step == placement.size()) {
            return feature.value().place(level, generator, random, pos);
        }
        boolean placed = false;
        for (BlockPos next : placement.get(step).positions(level, this, random, pos)) {
            placed |= place(level, generator, random, next, step + 1);
        }
        return placed;
    }
}
