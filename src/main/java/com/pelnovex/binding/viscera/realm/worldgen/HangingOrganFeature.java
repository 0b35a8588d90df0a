/*
 * hangs an organ from the roof above an open seed: it picks a size and drop, then requires a full
 * open cube around the organ's centre and an open column up to the roof, returning false before
 * any block is set if either test fails. it then sets the stalk, fills a jittered ellipsoid with
 * one random organ, and on an artery stalk lays veins down some sides.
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
 * a blobby organ (heart, brain, lung, kidney, liver) dangling from a cavity's roof on
 * an artery or sinew stalk. the organ itself is a noisy ellipsoid swollen into a lumpy bulb
 */
public class HangingOrganFeature extends Feature<NoneFeatureConfiguration> {

    private static final List<Supplier<? extends Block>> ORGANS = List.of(
            VisceraBlocks.HEART_BLOCK, VisceraBlocks.BRAIN_BLOCK, VisceraBlocks.LUNG_BLOCK,
            VisceraBlocks.KIDNEY_BLOCK, VisceraBlocks.LIVER_BLOCK);

    public HangingOrganFeature(Codec<NoneFeatureConfiguration> codec) {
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
        BlockPos roof = area.surface(seed, Direction.UP, 24);
        if (roof == null) {
            return false;
        }
        double rx = 1.3 + random.nextDouble() * 1.1;
        int drop = 3 + random.nextInt(7);
        // rx lies in 1.3 to 2.4 and drop in 3 to 9; with rx 1.8 pad is 3, so drop 5 puts the
        // centre 8 below the roof.
        int pad = (int) Math.ceil(rx) + 1;
        // the whole ellipsoid needs open air, so it can bloat all round without biting stone
        BlockPos center = roof.below(drop + pad);
        for (int x = -pad; x <= pad; x++) {
            for (int y = -pad; y <= pad; y++) {
                for (int z = -pad; z <= pad; z++) {
                    // the cube is 2*pad+1 wide, 343 checks for pad 3, and any closed block aborts.
                    if (!area.open(center.getX() + x, center.getY() + y, center.getZ() + z)) {
                        return false;
                    }
                }
            }
        }
        for (int a = 1; a <= drop; a++) {
            if (!area.open(roof.below(a))) {
                return false;
            }
        }
        boolean artery = random.nextFloat() < 0.6F;
        BlockState stalk = (artery ? VisceraBlocks.ARTERY : VisceraBlocks.SINEW_BLOCK).get().defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        // the stalk runs one row past the checked column; that row, pad-1 above the centre, lies
        // in the checked cube, and the organ set afterwards may overwrite it.
        for (int a = 1; a <= drop + 1; a++) {
            area.set(roof.below(a), stalk);
        }
        BlockState organ = ORGANS.get(random.nextInt(ORGANS.size())).get().defaultBlockState();
        // a tall lumpy ellipsoid, warped so the surface isn't a clean oval
        double cx = center.getX() + 0.5, cy = center.getY() + 0.5, cz = center.getZ() + 0.5;
        for (int x = -pad; x <= pad; x++) {
            for (int y = -pad; y <= pad; y++) {
                for (int z = -pad; z <= pad; z++) {
                    // the vertical radius is 1.15 times rx, so the organ stands taller than wide.
                    double nx = x / rx, ny = y / (rx * 1.15), nz = z / rx;
                    double r = nx * nx + ny * ny + nz * nz;
                    // each cell draws its own threshold between 0.85 and 1.15, roughening the
                    // surface block by block.
                    double bulge = 1.0 + (random.nextDouble() - 0.5) * 0.3;
                    if (r <= bulge) {
                        area.set((int) Math.floor(cx + x), (int) Math.floor(cy + y), (int) Math.floor(cz + z), organ);
                    }
                }
            }
        }
        // when it hangs on an artery, veins run down the organ's exposed surface on some sides
        if (artery) {
            BlockState vein = VisceraBlocks.ARTERY.get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (random.nextBoolean()) {
                    continue;
                }
                // each chosen side starts pad-1 above the centre, offset floor(rx*0.7) outward (1
                // for rx 2), and walks pad+1 blocks down.
                BlockPos.MutableBlockPos p = center.above(pad - 1).relative(side, (int) Math.floor(rx * 0.7)).mutable();
                for (int i = 0; i < pad + 1; i++) {
                    if (area.get(p).is(organ.getBlock()) && area.exposed(p.getX(), p.getY(), p.getZ())) {
                        // only organ blocks that area.exposed accepts become veins; flag 2 sends
                        // the change to clients without neighbour updates.
                        area.level.setBlock(p, vein, 2);
                    }
                    p.move(Direction.DOWN);
                }
            }
        }
        return true;
    }
}
