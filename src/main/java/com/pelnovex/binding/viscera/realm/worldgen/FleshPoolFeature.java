package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;

/**
 * A small shallow pool of the configured block on a cavern floor. It replaces
 * the tissue of the floor and is walled all round and below by it, so nothing
 * leaks out of it.
 */
public class FleshPoolFeature extends Feature<BlockStateConfiguration> {
    public FleshPoolFeature(Codec<BlockStateConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<BlockStateConfiguration> context) {
        FleshArea area = new FleshArea(context.level(), context.origin());
        RandomSource rnd = context.random();
        BlockPos origin = context.origin();
        // Only seeds in open air.
        if (!area.open(origin)) return false;
        BlockPos floor = area.surface(origin, Direction.DOWN, 16);
        if (floor == null) return false;
        floor = lowest(area, floor);
        // Pools below height 42 are not placed.
        if (floor.getY() < 42) return false;

        // Random radii — roughly elliptical.
        double rx = 1.2d + rnd.nextDouble() * 2.0d;
        double rz = 1.2d + rnd.nextDouble() * 2.0d;
        int top = floor.getY(); // the pool's surface level
        Set<BlockPos> pool = new HashSet<>();  // cells that become the pool
        Set<BlockPos> above = new HashSet<>(); // cells carved above the surface
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                double dist = (dx * dx) / (rx * rx) + (dz * dz) / (rz * rz);
                if (dist > 1) continue;
                int x = floor.getX() + dx, z = floor.getZ() + dz;
                // Inner cells (dist < 0.35) are two deep half the time; the random draw happens
                // only for them.
                int depth = dist < 0.35d && rnd.nextBoolean() ? 2 : 1;
                for (int i = 0; i < depth; i++)
                    pool.add(new BlockPos(x, top - i, z));
                // Up to two tissue cells above the surface are carved out, but
                // only if open air lies above them.
                int y = top + 1;
                while (y <= top + 2 && area.tissue(x, y, z)) {
                    above.add(new BlockPos(x, y, z));
                    y++;
                }
                // If cells were carved and no air lies above them, the whole pool is abandoned;
                // nothing has been written yet.
                if (y > top + 1 && !area.open(x, y, z)) return false;
            }

        // Verify the shell before changing anything: every pool cell must be
        // tissue or air, its sides and bottom tissue, and its top open or
        // carved.
        for (BlockPos p : pool) {
            // Every check runs before any write, so a rejected pool leaves the terrain unchanged.
            if (!area.tissue(p) && !area.open(p)) return false;
            for (Direction dir : Direction.values()) {
                BlockPos n = p.relative(dir);
                if (pool.contains(n)) continue;
                if (dir == Direction.UP) {
                    if (!area.open(n) && !above.contains(n)) return false;
                } else if (!area.tissue(n)) return false; // breached side
            }
        }
        for (BlockPos p : above)
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(dir);
                if (!above.contains(n) && !area.tissue(n) && !area.open(n))
                    return false; // carved cells may only border tissue or air
            }
        for (BlockPos p : above) area.set(p, Blocks.AIR.defaultBlockState());

        // Every pool cell was checked as tissue or air inside the area, so each set succeeds.
        for (BlockPos p : pool) area.set(p, context.config().state);
        return true;
    }

    /** The lowest tissue floor within three blocks of the seed, so the pool
     * follows a real dip in the floor. */
    private static BlockPos lowest(FleshArea area, BlockPos floor) {
        // Replaced only by a strictly lower floor, so ties keep the seed or the first lower cell
        // found.
        BlockPos best = floor;
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                int x = floor.getX() + dx, z = floor.getZ() + dz;
                // Columns must be open two above the seed floor; the descent stops at two below
                // it, so the floor found is at most three lower.
                int y = floor.getY() + 2;
                if (!area.open(x, y, z)) continue;
                while (y > floor.getY() - 3 && area.open(x, y - 1, z)) y--;
                if (!area.tissue(x, y - 1, z)) continue; // only onto tissue
                if (y - 1 < best.getY()) best = new BlockPos(x, y - 1, z);
            }
        return best;
    }
}
