/*
 * Places a small set of teeth on the nearest flesh surface in a randomly chosen direction, with
 * each tooth set on a gum block and sometimes raised on enamel, then rings the set with gum. The
 * surface is the roof 45% of the time, a wall 45% of the time and the floor 10% of the time.
 * Origins below Y 40 count as deep: they get up to six teeth instead of four, and a 35% rather
 * than 18% chance of enamel.
 */
package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A jaw: one to six teeth set in a patch of gum, in the floor, the roof, or
 * the walls. Now and then a tooth stands on a block of enamel; deeper down
 * the sets are larger and enamel is more common.
 */
public class TeethFeature extends Feature<NoneFeatureConfiguration> {

    public TeethFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        FleshArea area = new FleshArea(context.level(), context.origin());
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        if (!area.open(origin)) return false;

        float roll = random.nextFloat();
        // toSurface points from the origin into the flesh, and out, its opposite, is the direction
        // the teeth face.
        Direction toSurface = roll < 0.45f ? Direction.UP
                : roll < 0.9f ? Direction.Plane.HORIZONTAL.getRandomDirection(random) : Direction.DOWN;
        BlockPos root = area.surface(origin, toSurface, 14);
        if (root == null) return false;
        Direction out = toSurface.getOpposite();

        var gum = VisceraBlocks.GUM.get().defaultBlockState();
        var tooth = VisceraBlocks.TOOTH_SPIKE.get().defaultBlockState()
                .setValue(BlockStateProperties.FACING, out);
        var enamel = VisceraBlocks.ENAMEL.get().defaultBlockState();

        // Axes spanning the surface plane.
        Direction u = out.getAxis() == Direction.Axis.Y ? Direction.EAST : Direction.UP;
        // u and v are both perpendicular to out. Out on Y gives EAST/SOUTH, out on X gives
        // UP/SOUTH, and out on Z gives UP/EAST.
        Direction v = out.getAxis() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;

        boolean deep = origin.getY() < 40;
        int count = 1 + random.nextInt(deep ? 6 : 4);
        boolean placed = false;

        for (int i = 0; i < count; i++) {
            // The first tooth sits on the root itself. The others scatter from -2 to 2 in each
            // surface direction.
            int du = i == 0 ? 0 : random.nextInt(5) - 2;
            int dv = i == 0 ? 0 : random.nextInt(5) - 2;
            // Stepping two blocks out and searching back lets each tooth follow an uneven surface
            // instead of the root's flat plane.
            BlockPos near = root.relative(u, du).relative(v, dv).relative(out, 2);
            if (!area.open(near)) continue;
            BlockPos base = area.surface(near, toSurface, 4);
            if (base == null) continue;
            BlockPos at = base.relative(out);
            if (!area.open(at)) continue;

            // The surface block under the tooth becomes gum.
            area.set(base, gum);
            // Enamel needs two open blocks in a row, since the tooth then moves one block further
            // out.
            if (random.nextFloat() < (deep ? 0.35f : 0.18f) && area.open(at.relative(out))) {
                area.set(at, enamel);
                area.set(at.relative(out), tooth);
            } else {
                area.set(at, tooth);
            }
            placed = true;
        }

        if (placed) {
            // A ragged saucer of gum around the set.
            for (int du = -2; du <= 2; du++) {
                for (int dv = -2; dv <= 2; dv++) {
                    // du²+dv² ≤ 5 cuts the four corners, leaving 21 of the 25 cells, and a further
                    // 35% are skipped at random to give the ragged edge.
                    if (du * du + dv * dv > 5 || random.nextFloat() < 0.35f) continue;
                    BlockPos p = root.relative(u, du).relative(v, dv);
                    if (area.tissue(p) && area.exposed(p.getX(), p.getY(), p.getZ())) {
                        area.set(p, gum);
                    }
                }
            }
        }
        // If no tooth found room, no gum ring is laid and the feature reports failure.
        return placed;
    }
}
