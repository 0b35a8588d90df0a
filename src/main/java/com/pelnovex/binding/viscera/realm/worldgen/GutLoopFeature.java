/*
 * builds an intestine loop: from an open seed it finds an upper end point, then tries up to four
 * random second ends 6 to 13 blocks away whose height is within 6 of the first. on the first match
 * tube draws a sagging, meandering chain of spheres between them, sometimes with a deeper second
 * tube beside it, and place returns true.
 */
package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * intestine looped between two points of a cavity's roof
 */
public class GutLoopFeature extends Feature<NoneFeatureConfiguration> {

    public GutLoopFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        FleshArea area = new FleshArea(ctx.level(), ctx.origin());
        RandomSource random = ctx.random();
        BlockPos seed = ctx.origin();
        if (!area.open(seed)) {
            return false;
        }
        // when surface yields null within its 20-block limit, placement stops before any block is
        // set.
        BlockPos from = area.surface(seed, Direction.UP, 20);
        if (from == null) {
            return false;
        }
        for (int attempt = 0; attempt < 4; attempt++) {
            double angle = random.nextDouble() * (float) (Math.PI * 2.0);
            double reach = 6.0 + random.nextDouble() * 7.0;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            // the 0.5 aims from the seed block's centre: reach 10 at angle 0 gives x + 10.5, which
            // containing floors to the block 10 over.
            BlockPos target = BlockPos.containing(seed.getX() + 0.5 + reach * dx,
                    seed.getY(), seed.getZ() + 0.5 + reach * dz);
            if (!area.open(target)) {
                continue;
            }
            BlockPos to = area.surface(target, Direction.UP, 20);
            // an end too far off in height, say 77 against 70, throws away this attempt.
            if (to == null || Math.abs(to.getY() - from.getY()) > 6) {
                continue;
            }
            // the pillar axis follows the larger horizontal component: at 30 degrees dx is about
            // 0.87 and dz 0.5, giving X; every block of both tubes shares it.
            Direction.Axis axis = Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z;
            BlockState gut = VisceraBlocks.INTESTINE_BLOCK.get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, axis);
            // rise becomes tube's sag: with reach 10 it lies in 8 to 12, and at t = 0.5 the centre
            // drops by exactly that.
            double rise = 3.0 + reach * 0.5 + random.nextDouble() * 4.0;
            tube(area, random, from.getX() + 0.5, from.getY() + 0.3, from.getZ() + 0.5,
                    to.getX() + 0.5, to.getY() + 0.3, to.getZ() + 0.5, rise, 1.1 + random.nextDouble() * 0.4, gut);
            // a second gut along a neighbouring line, sagging deeper than the first
            if (random.nextFloat() < 0.3F) {
                double side = (random.nextBoolean() ? 1 : -1) * 2.2;
                // (-dz, dx) is the unit vector square to the run, so this tube sits 2.2 blocks to
                // one side; its sag of rise*1.5+1.5 turns 8 into 13.5.
                double ox = -dz * side, oz = dx * side;
                tube(area, random, from.getX() + 0.5 + ox, from.getY() + 0.3, from.getZ() + 0.5 + oz,
                        to.getX() + 0.5 + ox, to.getY() + 0.3, to.getZ() + 0.5 + oz, rise * 1.5 + 1.5, 1.08, gut);
            }
            return true;
        }
        return false;
    }

    /**
     * sags along its line between the two end points
     */
    static void tube(FleshArea area, RandomSource random, double ax, double ay, double az,
            double bx, double by, double bz, double sag, double radius, BlockState gut) {
        double length = Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
        // the gut meanders sideways along its run
        double perpX = -(bz - az) / length, perpZ = (bx - ax) / length;
        double meander = 0.5 + random.nextDouble() * 0.7;
        double waves = 1 + random.nextInt(2);
        double wavePhase = random.nextDouble() * (float) (Math.PI * 2.0);
        // and its girth swells and pinches down the run
        double swells = Math.max(2, Math.round(length / 5.0));
        double swellPhase = random.nextDouble() * (float) (Math.PI * 2.0);
        // samples fall about 0.35 apart over the run plus 4*sag for the arc: length 10 and sag 8
        // give 121 steps, and the inclusive loop draws both ends.
        int steps = (int) ((length + sag * 4.0) / 0.35) + 1;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // the sin(πt) factor holds the sideways drift at zero at both ends, so the tube still
            // meets its end points.
            double drift = meander * Math.sin(Math.PI * waves * t + wavePhase) * Math.sin(Math.PI * t);
            double cx = ax + (bx - ax) * t + perpX * drift;
            double cz = az + (bz - az) * t + perpZ * drift;
            double cy = ay + (by - ay) * t - sag * 4.0 * t * (1.0 - t);
            // girth swings 18% each way about radius, so 1.2 ranges about 0.98 to 1.42.
            double here = radius * (1.0 + 0.18 * Math.sin((float) (Math.PI * 2.0) * swells * t + swellPhase));
            int reach = (int) Math.ceil(here);
            for (int x = (int) Math.floor(cx) - reach; x <= (int) Math.floor(cx) + reach; x++) {
                for (int y = (int) Math.floor(cy) - reach; y <= (int) Math.floor(cy) + reach; y++) {
                    for (int z = (int) Math.floor(cz) - reach; z <= (int) Math.floor(cz) + reach; z++) {
                        double ex = x + 0.5 - cx, ey = y + 0.5 - cy, ez = z + 0.5 - cz;
                        // a block is filled when its centre lies inside the current sphere;
                        // overlapping samples just set it again.
                        if (ex * ex + ey * ey + ez * ez <= here * here) {
                            area.set(x, y, z, gut);
                        }
                    }
                }
            }
        }
    }
}
