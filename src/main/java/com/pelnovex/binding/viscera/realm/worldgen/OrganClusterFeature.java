/*
 * Grows a chain of one to three organ blobs on a flesh surface found from the origin, joining each
 * organ to the one before it with a straight artery and adding loose artery branches around each
 * one. place picks the side to hang from, finds the first anchor, and then looks for each later
 * anchor by stepping back from the previous one and sideways across the surface. It stops early
 * when a step lands outside open space or finds no surface. bulge writes the ellipsoid, while
 * artery and branch only write where the area reports tissue, so the vessels lie in the flesh and
 * never in open air.
 */
package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A clump of one to three organs hung on the flesh walls or roof, joined by
 * arteries. Each organ is a bulging ellipsoid of organ blocks, and a few
 * arteries branch off across the surrounding tissue.
 */
public class OrganClusterFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Suppliers are only resolved with get() at placement time, so the blocks themselves are
     * looked up when the feature runs.
     */
    private static final List<Supplier<? extends Block>> ORGANS = List.of(
            VisceraBlocks.HEART_BLOCK,
            VisceraBlocks.BRAIN_BLOCK,
            VisceraBlocks.LUNG_BLOCK,
            VisceraBlocks.KIDNEY_BLOCK,
            VisceraBlocks.LIVER_BLOCK);

    public OrganClusterFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        FleshArea area = new FleshArea(context.level(), context.origin());
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        if (!area.open(origin)) return false;

        // There is a 45% chance of hanging from the roof; otherwise the organ clings to a random
        // horizontal wall.
        Direction hangDirection = random.nextFloat() < 0.45f
                ? Direction.UP : Direction.Plane.HORIZONTAL.getRandomDirection(random);
        BlockPos first = area.surface(origin, hangDirection, 14);
        if (first == null) return false;

        // Heading for laying out the knot of organs.
        Direction heading = hangDirection == Direction.UP
                ? Direction.Plane.HORIZONTAL.getRandomDirection(random)
                : hangDirection.getClockWise();
        // heading and sidePitch always span the surface plane. For example, hanging NORTH gives
        // heading EAST and sidePitch UP, both at right angles to NORTH.
        Direction sidePitch = hangDirection == Direction.UP ? heading.getClockWise() : Direction.UP;

        int count = 1 + random.nextInt(3);
        BlockPos previous = null;
        int which = random.nextInt(ORGANS.size());
        for (int i = 0; i < count; i++) {
            BlockPos anchor = first;
            if (i > 0) {
                // The next anchor is searched from 3 blocks out from the previous surface, 5 to 8
                // blocks either way along heading and -2 to 2 along sidePitch, so organs line up
                // loosely along the wall.
                BlockPos grown = previous.relative(hangDirection.getOpposite(), 3)
                        .relative(heading, (random.nextBoolean() ? 1 : -1) * (5 + random.nextInt(4)))
                        .relative(sidePitch, random.nextInt(5) - 2);
                if (!area.open(grown)) break;
                anchor = area.surface(grown, hangDirection, 8);
                if (anchor == null) break;
                // Adding 1 to size-1 and wrapping means an organ never repeats its neighbour. With
                // which=4 and a roll of 0, (4+1+0)%5 gives 0.
                which = (which + 1 + random.nextInt(ORGANS.size() - 1)) % ORGANS.size();
            }
            Block organ = ORGANS.get(which).get();
            bulge(area, random, anchor, hangDirection, organ.defaultBlockState());
            // The first organ has no predecessor, so it gets no connecting artery.
            if (previous != null) {
                artery(area, previous, anchor);
            }
            // Each organ gets zero to two branches.
            for (int v = random.nextInt(3); v > 0; v--) {
                branch(area, random, anchor, hangDirection, heading, sidePitch);
            }
            previous = anchor;
        }
        return true;
    }

    private static void bulge(FleshArea area, RandomSource random, BlockPos centre, Direction hang,
                              BlockState state) {
        // The X and Z radii span 1.4 to 3.0 and the Y radius spans 1.3 to 2.7. A reach of 4, with
        // the 0.6 shift and the edge jitter, still keeps the ellipsoid inside the 9×9×9 box
        // scanned below.
        double radiusX = 1.4 + random.nextDouble() * 1.6;
        double radiusY = 1.3 + random.nextDouble() * 1.4;
        double radiusZ = 1.4 + random.nextDouble() * 1.6;
        // Shift the centre of the mass off the wall, out into the open.
        double centreX = centre.getX() + 0.5 - hang.getStepX() * 0.6;
        // hang points toward the surface, so subtracting its step moves the centre away from the
        // wall.
        double centreY = centre.getY() + 0.5 - hang.getStepY() * 0.6;
        double centreZ = centre.getZ() + 0.5 - hang.getStepZ() * 0.6;
        int reach = 4;

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    int x = centre.getX() + dx;
                    int y = centre.getY() + dy;
                    int z = centre.getZ() + dz;
                    double nx = (x + 0.5 - centreX) / radiusX;
                    double ny = (y + 0.5 - centreY) / radiusY;
                    double nz = (z + 0.5 - centreZ) / radiusZ;
                    double distance = nx * nx + ny * ny + nz * nz;
                    // Each block gets its own threshold between 0.825 and 1.175, which roughens
                    // the otherwise smooth ellipsoid edge.
                    if (distance <= 1.0 + (random.nextDouble() - 0.5) * 0.35) {
                        area.set(x, y, z, state);
                    }
                }
            }
        }
    }

    private static void artery(FleshArea area, BlockPos from, BlockPos to) {
        int dx = Math.abs(to.getX() - from.getX());
        int dy = Math.abs(to.getY() - from.getY());
        int dz = Math.abs(to.getZ() - from.getZ());
        // The pillar axis follows the largest delta, with ties going to X and then Z. For dx=3,
        // dy=3, dz=1 the axis is X.
        Direction.Axis axis = dx >= dy && dx >= dz ? Direction.Axis.X
                : dz >= dy ? Direction.Axis.Z : Direction.Axis.Y;
        var state = VisceraBlocks.ARTERY.get().defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
        // Stepping by the largest delta visits one block per unit along the main axis, rounding
        // the other two. If from equals to, steps is 0 and only that single block is tested.
        int steps = Math.max(dx, Math.max(dy, dz));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : i / (double) steps;
            int x = (int) Math.round(from.getX() + (to.getX() - from.getX()) * t);
            int y = (int) Math.round(from.getY() + (to.getY() - from.getY()) * t);
            int z = (int) Math.round(from.getZ() + (to.getZ() - from.getZ()) * t);
            // Points that fall in open space are skipped, so an artery crossing a gap is left
            // broken rather than bridging it.
            if (area.tissue(x, y, z)) {
                area.set(x, y, z, state);
            }
        }
    }

    private static void branch(FleshArea area, RandomSource random, BlockPos from, Direction hang,
                               Direction heading, Direction sidePitch) {
        Direction[] directions = { sidePitch, sidePitch.getOpposite(), heading, heading.getOpposite() };
        // Branches only wander within the surface plane, and each step has a 30% chance of
        // changing course.
        Direction along = directions[random.nextInt(directions.length)];
        BlockPos.MutableBlockPos pos = from.mutable();
        int length = 4 + random.nextInt(8);
        for (int i = 0; i < length; i++) {
            if (random.nextFloat() < 0.3f) along = directions[random.nextInt(directions.length)];
            pos.move(along);
            // Keep the branch on the exposed skin of the tissue.
            if (area.open(pos)) {
                // When the branch steps into open space it is pushed back toward the wall. When it
                // is buried it is lifted outward. Either way it tries to stay one layer deep on
                // the skin.
                pos.move(hang);
            } else if (!area.exposed(pos.getX(), pos.getY(), pos.getZ())) {
                pos.move(hang.getOpposite());
            }
            // The branch ends at the first step that still isn't exposed tissue after that
            // correction, so its 4 to 11 steps are an upper bound.
            if (!area.tissue(pos) || !area.exposed(pos.getX(), pos.getY(), pos.getZ())) break;
            area.set(pos, VisceraBlocks.ARTERY.get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, along.getAxis()));
        }
    }
}
