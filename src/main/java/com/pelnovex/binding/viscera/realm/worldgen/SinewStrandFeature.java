package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Tendons hanging from the cavern roof: cords of sinew strung down through
 * the dark, each jogging sideways now and then.
 */
public class SinewStrandFeature extends Feature<NoneFeatureConfiguration> {

    public SinewStrandFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        FleshArea area = new FleshArea(context.level(), context.origin());
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        // The roof search starts here, so the origin must be open.
        if (!area.open(origin)) return false;

        // Find the roof above.
        BlockPos roof = area.surface(origin, Direction.UP, 30);
        if (roof == null) return false;
        // top is the open cell just under the roof block.
        BlockPos top = roof.below();

        // Only hang where there is open space all around just below the roof.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Requires open cells on all four sides, two blocks below top.
            if (!area.open(top.below(2).relative(d))) return false;
        }

        // Reach down to the floor if there is one close enough.
        BlockPos floor = area.surface(top, Direction.DOWN, 36);
        // With a floor, top 60 and floor 50 give 12. The extra blocks let the cord reach the
        // floor, because strand stops at the first non-open cell. Without a floor the length is 5
        // to 18.
        int length = floor != null ? top.getY() - floor.getY() + 2 : 5 + random.nextInt(14);

        // Usually a single cord, sometimes two or three side by side.
        Direction across = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        // 70% of strands get one cable. The rest get 2 or 3.
        int cables = random.nextFloat() < 0.7f ? 1 : 2 + random.nextInt(2);
        boolean placed = false;
        for (int cable = 0; cable < cables; cable++) {
            // Each cable shifts one block sideways and is shortened by 0 to 2 times its index. |=
            // does not short-circuit, so every cable is tried.
            placed |= strand(area, random, top.relative(across.getClockWise(), cable),
                    length - cable * random.nextInt(3), across, cable);
        }
        return placed;
    }

    private static boolean strand(FleshArea area, RandomSource random, BlockPos top, int length, Direction drift,
                                  int twist) {
        // The cord must hang from tissue directly above an open start.
        if (!area.tissue(top.above()) || !area.open(top)) return false;
        var sinew = VisceraBlocks.SINEW_BLOCK.get().defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        var jog = VisceraBlocks.SINEW_BLOCK.get().defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, drift.getAxis());
        BlockPos.MutableBlockPos pos = top.mutable();
        // Jogs come every 5 to 9 blocks, plus the cable index.
        int every = 5 + random.nextInt(5) + twist;
        for (int i = 0; i < length; i++) {
            // Blocks already set stay. The strand counts as placed only if at least three were
            // laid.
            if (!area.open(pos)) return i > 2;
            area.set(pos, sinew);
            // Every so often the cord steps sideways along the drift.
            if (i > 0 && i % every == 0
                    && area.open(pos.getX() + drift.getStepX(), pos.getY(), pos.getZ() + drift.getStepZ())) {
                // After a jog the cord continues down from the shifted column.
                pos.move(drift);
                area.set(pos, jog);
            }
            pos.move(Direction.DOWN);
        }
        return true;
    }
}
