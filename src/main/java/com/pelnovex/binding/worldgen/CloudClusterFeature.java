/*
 * Generates a cluster of cloud blocks floating above the terrain during world generation. It first
 * samples surface heights across a square window around the origin. It then lays a row of randomly
 * sized ellipsoid puffs along a random heading, domed in the middle, and fills each puff's empty
 * cells above the ground. Sometimes it turns the exposed top of a puff into sunlit cloud. It
 * returns false when there is too little headroom or when no block was placed.
 */
package com.pelnovex.binding.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A drifting cluster of cloud blocks — a chain of puffs, and the odd sunlit tuft. */
public class CloudClusterFeature extends Feature<NoneFeatureConfiguration> {
    /** Half-extent of the heightmap scan and of the placement window. */
    private static final int REACH = 13;
    /**
     * With REACH 13 the window is 27 by 27 columns.
     */
    private static final int SIZE = REACH * 2 + 1;

    public CloudClusterFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        int baseY = origin.getY();
        // Requires at least 10 blocks of room below the build limit.
        if (baseY + 10 >= level.getMaxBuildHeight()) return false;

        // ground under the window — puffs rest at least a block clear of it
        int[] ground = new int[SIZE * SIZE];
        // A column's index is (x+13)*27+(z+13); corner (-13,-13) maps to 0 and (13,13) maps to
        // 728, the last of 729 slots.
        for (int x = -REACH; x <= REACH; x++) {
            for (int z = -REACH; z <= REACH; z++) {
                ground[(x + REACH) * SIZE + (z + REACH)] =
                        level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX() + x, origin.getZ() + z);
            }
        }

        // One cluster in three is big, with 5 to 8 puffs spread 6 to 9 blocks. Small clusters have
        // 2 to 4 puffs spread 2 to 5 blocks.
        boolean big = random.nextInt(3) == 0;
        int blocks = big ? 5 + random.nextInt(4) : 2 + random.nextInt(3);
        double spread = big ? 6.0 + random.nextDouble() * 3.0 : 2.0 + random.nextDouble() * 3.0;
        // A half-turn heading is enough because the trail runs symmetrically from -spread to
        // +spread.
        double heading = random.nextDouble() * Math.PI;
        double dx = Math.cos(heading);
        double dz = Math.sin(heading);

        List<Puff> puffs = new ArrayList<>();
        for (int i = 0; i < blocks; i++) {
            // the trail runs along the heading, each puff nudged a little to the side
            double along = blocks == 1 ? 0.0 : ((i / (double) (blocks - 1)) * 2.0 - 1.0) * spread;
            double side = (random.nextDouble() - 0.5) * 3.0;
            double radius = (big ? 3.0 : 2.4) + random.nextDouble() * (big ? 2.6 : 1.8);
            double height = 1.8 + random.nextDouble() * (big ? 2.2 : 1.2);
            // lift is 1 at the centre and 0 at the ends; along -4 with spread 4 gives 0.
            double lift = 1.0 - Math.abs(along) / Math.max(1.0, spread); // domed middle
            // Rotates the (along, side) offset by the heading into world x and z, relative to the
            // origin.
            double px = dx * along - dz * side;
            double pz = dz * along + dx * side;
            double py = baseY + height * 0.4 + lift * (big ? 2.0 : 1.0) + random.nextDouble();
            puffs.add(new Puff(px, py, pz, radius, height));
        }

        BlockState cloud = ModBlocks.CLOUD.get().defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int placed = 0;
        for (Puff puff : puffs) {
            // Bounds are clamped to the window so that ground lookups stay in range.
            int minX = Math.max(-REACH, (int) Math.floor(puff.x - puff.radius));
            int maxX = Math.min(REACH, (int) Math.ceil(puff.x + puff.radius));
            int minZ = Math.max(-REACH, (int) Math.floor(puff.z - puff.radius));
            int maxZ = Math.min(REACH, (int) Math.ceil(puff.z + puff.radius));
            int minY = baseY;
            int maxY = (int) Math.ceil(puff.y + puff.height);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    int grassTop = ground[(x + REACH) * SIZE + (z + REACH)];
                    for (int y = minY; y <= maxY; y++) {
                        // Cells at or below the surface height are skipped, which flattens the
                        // underside of a puff where it meets the ground.
                        if (y <= grassTop) continue; // flat-topped against the surface
                        // ellipsoid membership
                        double fx = (x + 0.5 - puff.x) / puff.radius;
                        double fy = (y + 0.5 - puff.y) / puff.height;
                        double fz = (z + 0.5 - puff.z) / puff.radius;
                        // d is at most 1 inside the ellipsoid; the centre gives 0.
                        double d = fx * fx + fy * fy + fz * fz;
                        if (d > 1.0) continue;
                        // Cells in the outer shell, where d is between 0.72 and 1, are dropped 35%
                        // of the time.
                        if (d > 0.72 && random.nextFloat() < 0.35F) continue; // ragged edge
                        pos.set(origin.getX() + x, y, origin.getZ() + z);
                        // Only empty cells are filled, so overlapping puffs are counted once. Flag
                        // 2 sends the change to clients.
                        if (level.isEmptyBlock(pos)) {
                            level.setBlock(pos, cloud, 2);
                            placed++;
                        }
                    }
                }
            }
        }
        // With nothing placed there is no surface for tufts.
        if (placed == 0) return false;

        // sometimes a sunlit tuft or two on the topmost cloud blocks of a puff
        if (random.nextFloat() < 0.35F) {
            BlockState sunlit = ModBlocks.SUNLIT_CLOUD.get().defaultBlockState();
            // Draws 1 or 2 tufts. r=0 gives a single column, and r=1 gives a plus shape of 5
            // columns, since the check keeps x*x+z*z ≤ 1.
            int tufts = 1 + random.nextInt(2);
            for (int t = 0; t < tufts; t++) {
                Puff near = puffs.get(random.nextInt(puffs.size()));
                int r = random.nextInt(2);
                // The scan starts one block above the puff's top bound.
                int topY = (int) Math.ceil(near.y + near.height) + 1;
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        if (x * x + z * z > r * r) continue;
                        int px = (int) Math.floor(near.x) + x;
                        int pz = (int) Math.floor(near.z) + z;
                        if (Math.abs(px) > REACH || Math.abs(pz) > REACH) continue;
                        // Scans downward and stops at the first cloud block. That block turns
                        // sunlit only if the block above it is empty.
                        for (int y = topY; y >= baseY; y--) {
                            pos.set(origin.getX() + px, y, origin.getZ() + pz);
                            if (level.getBlockState(pos).is(ModBlocks.CLOUD.get())) {
                                if (level.isEmptyBlock(pos.above())) level.setBlock(pos, sunlit, 2);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * x and z are offsets from the origin, while y is an absolute height.
     */
    private record Puff(double x, double y, double z, double radius, double height) {}
}
