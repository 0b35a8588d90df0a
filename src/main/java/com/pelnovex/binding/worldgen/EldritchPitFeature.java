package com.pelnovex.binding.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.realm.worldgen.GreatPitFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A pit cut into open mire, its top layer cleared to air and the rest filled with ichor.
 * Most are wide and shallow; some are narrow, deep shafts. None opens near a great pit.
 */
public class EldritchPitFeature extends Feature<NoneFeatureConfiguration> {
    public EldritchPitFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();

        // The block below the origin must be mire.
        int top = origin.getY() - 1;
        if (!level.getBlockState(new BlockPos(origin.getX(), top, origin.getZ())).is(ModBlocks.MIRE.get())) {
            return false; // not open mire
        }
        // keep clear of the great pits
        if (GreatPitFeature.nearest(level.getSeed(), origin.getX(), origin.getZ(), 31) != null) return false;

        // Shafts come up 18% of the time: 2 to 3 blocks across and 8 to 16 deep. Other pits are 3
        // to 10 across and 3 to 7 deep.
        boolean shaft = random.nextFloat() < 0.18F;
        int width, length, depth;
        if (shaft) {
            width = 2 + random.nextInt(2);
            length = 2 + random.nextInt(2);
            depth = 8 + random.nextInt(9);
        } else {
            width = 3 + random.nextInt(8);
            length = 3 + random.nextInt(8);
            depth = 3 + random.nextInt(5);
        }
        // This roughly centres the pit on the origin. For example, width 5 gives x0 = origin - 2.
        int x0 = origin.getX() - width / 2;
        int z0 = origin.getZ() - length / 2;

        BlockState ichor = ModBlocks.ICHOR.get().defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // corners get shaved and walls dimpled
        boolean[][] cut = new boolean[width + 2][length + 2]; // padded: dimples reach one out
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < length; dz++) {
                boolean edge = dx == 0 || dz == 0 || dx == width - 1 || dz == length - 1;
                boolean corner = (dx == 0 || dx == width - 1) && (dz == 0 || dz == length - 1);
                // Corners are dropped half the time. Other edge columns are dropped 15% of the
                // time, but only when both sides exceed 3, so shafts keep their full edges.
                if (corner && random.nextFloat() < 0.5F) continue;
                if (edge && random.nextFloat() < 0.15F && width > 3 && length > 3) continue;
                cut[dx + 1][dz + 1] = true;
                // a dimple: the hole bulges one block wider right there, ragged like the rim
                if (edge && !shaft && random.nextFloat() < 0.18F) {
                    // This is the outward step from the edge. At a corner both axes step out, and
                    // half the time the z step is dropped instead of going diagonally.
                    int ox = dx == 0 ? -1 : dx == width - 1 ? 1 : 0;
                    int oz = dz == 0 ? -1 : dz == length - 1 ? 1 : 0;
                    if (ox != 0 && random.nextBoolean()) oz = 0;
                    cut[dx + 1 + ox][dz + 1 + oz] = true;
                }
            }
        }
        for (int cx = 0; cx < width + 2; cx++) {
            for (int cz = 0; cz < length + 2; cz++) {
                if (!cut[cx][cz]) continue;
                // This undoes the +1 padding offset.
                int x = x0 + cx - 1, z = z0 + cz - 1;
                // each column's depth jitters by a block
                int floor = top - depth + (random.nextFloat() < 0.3F ? 1 : 0);
                for (int y = top; y > floor; y--) {
                    pos.set(x, y, z);
                    // below the rim, existing air is left alone
                    if (level.getBlockState(pos).isAir() && y < top) continue;
                    level.setBlock(pos, y == top ? air : ichor, 2);
                }
            }
        }
        return true;
    }
}
