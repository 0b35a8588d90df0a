/*
 * Builds a spire layer by layer upward from the origin. Each layer is a filled disc whose radius
 * shrinks linearly with height and whose centre moves by a per-layer drift chosen once. Block
 * types are rolled per cell, and one eye is set a block above the last layer.
 */
package com.pelnovex.binding.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A twisting spire of void-glass 6–24 blocks tall, wandering as it climbs, studded with watching eyes and capped with one. */
public class EyeSpireFeature extends Feature<NoneFeatureConfiguration> {
    public EyeSpireFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rand = ctx.random();
        BlockPos origin = ctx.origin();

        BlockState glass = ModBlocks.VOID_GLASS.get().defaultBlockState();
        BlockState eye = ModBlocks.WATCHING_EYE.get().defaultBlockState();
        BlockState ichorite = ModBlocks.ICHORITE_ORE.get().defaultBlockState();

        int height = 6 + rand.nextInt(19); // 6–24
        // Base radius lies in [1.4, 3.2), so with the +0.45 the bottom disc radius stays under
        // 3.65, inside the ±4 scan.
        double radius = 1.4 + rand.nextDouble() * 1.8;
        double driftX = (rand.nextDouble() - 0.5) * 0.35;
        double driftZ = (rand.nextDouble() - 0.5) * 0.35;

        double dx = 0, dz = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = 0; y < height; y++) {
            double t = (double) y / height;
            // Example: radius 2 and height 10 give r = 2.45 at y=0 and 0.65 at y=9, where only the
            // centre cell (d2=0) remains.
            double r = radius * (1.0 - t) + 0.45; // tapers toward the tip
            dx += driftX;
            dz += driftZ;
            int cx = (int) Math.round(dx);
            int cz = (int) Math.round(dz);
            if (Math.abs(cx) > 6 || Math.abs(cz) > 6) break; // cap the drift so it stays near the anchor
            for (int sx = -4; sx <= 4; sx++) {
                for (int sz = -4; sz <= 4; sz++) {
                    double d2 = sx * sx + sz * sz;
                    if (d2 > r * r) continue;
                    m.set(origin.getX() + cx + sx, origin.getY() + y, origin.getZ() + cz + sz);
                    boolean outerShell = d2 > (r - 1.0) * (r - 1.0);
                    float chance = rand.nextFloat();
                    // One roll per cell: shell cells become eyes below 0.15 and ichorite from 0.15
                    // to 0.17, interior cells ichorite below 0.05; no ore goes in the two bottom
                    // layers.
                    BlockState out = outerShell
                            ? (chance < 0.15f ? eye : (chance < 0.17f && y > 1 ? ichorite : glass))
                            : (chance < 0.05f && y > 1 ? ichorite : glass);
                    // Flag 2 sends the change to clients without neighbour block updates.
                    level.setBlock(m, out, 2);
                }
            }
        }
        // Capstone eye at the tip.
        m.set(origin.getX() + (int) Math.round(dx), origin.getY() + height, origin.getZ() + (int) Math.round(dz));
        level.setBlock(m, eye, 2);
        return true;
    }
}
