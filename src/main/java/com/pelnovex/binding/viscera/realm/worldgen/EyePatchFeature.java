package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A cluster of eyes set into living flesh. The eyes must be on a surface —
 * stuck INTO the lining, not floating in the cavity — and thin out toward the
 * edge of the cluster.
 */
public class EyePatchFeature extends Feature<NoneFeatureConfiguration> {
    public EyePatchFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        FleshArea area = new FleshArea(context.level(), context.origin());
        RandomSource rnd = context.random();
        BlockPos origin = context.origin();
        // Only seeds in open air.
        if (!area.open(origin)) return false;

        // Eye tissue favors the walls and ceilings over the floor itself.
        float roll = rnd.nextFloat();
        // 60% a wall, 30% the ceiling, 10% the floor.
        Direction side = roll < 0.6f ? Direction.Plane.HORIZONTAL.getRandomDirection(rnd)
                : roll < 0.9f ? Direction.UP : Direction.DOWN;
        // surface returns only tissue read through the area, so center is always inside it.
        BlockPos center = area.surface(origin, side, 12);
        if (center == null) return false;

        BlockState eye = VisceraBlocks.EYE_CLUSTER.get().defaultBlockState();
        // Radius 1.3 to 3.2; a radius of 2.4 gives a reach of 4.
        double radius = 1.3d + rnd.nextDouble() * 1.9d;
        int reach = (int) Math.ceil(radius) + 1;
        int placed = 0;
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = -reach; dy <= reach; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz) / radius;
                    // Edge cells are skipped more often: none at the centre, 60% at the rim. The
                    // random draw happens only inside the sphere, so reordering changes the result
                    // for a given seed.
                    if (dist > 1 || rnd.nextDouble() < dist * dist * 0.6d) continue;
                    int x = center.getX() + dx, y = center.getY() + dy, z = center.getZ() + dz;
                    // Eyes set into the lining: only tissue cells with an open
                    // neighbour.
                    if (area.tissue(x, y, z) && area.exposed(x, y, z)
                            && area.set(x, y, z, eye))
                        placed++;
                }

        // A large cluster sometimes gets a watching eye at its centre.
        if (placed >= 9 && rnd.nextFloat() < 0.4f)
            area.level.setBlock(center,
                    ModBlocks.WATCHING_EYE.get().defaultBlockState(), 2);
        return placed > 0;
    }
}
