package com.pelnovex.binding.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A pillar of deepstone bricks hovering above the floor, one or two blocks thick, with a
 * few veins on its sides and sometimes a stub rising from the floor beneath it.
 */
public class DeepMonolithFeature extends Feature<NoneFeatureConfiguration> {
    public DeepMonolithFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        BlockState bricks = ModBlocks.DEEPSTONE_BRICKS.get().defaultBlockState();
        BlockState stone = ModBlocks.DEEPSTONE.get().defaultBlockState();

        int ground = origin.getY();
        // The pillar's bottom sits 3 to 14 blocks above the origin, and the pillar is 5 to 13
        // blocks tall.
        int hover = 3 + random.nextInt(12);
        int height = 5 + random.nextInt(9);
        boolean thick = random.nextFloat() < 0.35F; // 2x2 rather than 1x1

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx <= (thick ? 1 : 0); dx++) {
                for (int dz = 0; dz <= (thick ? 1 : 0); dz++) {
                    // chip blocks off the top and bottom layers of a thick pillar
                    if ((dy == 0 || dy == height - 1) && thick && random.nextFloat() < 0.35F) continue;
                    pos.set(origin.getX() + dx, ground + hover + dy, origin.getZ() + dz);
                    // the odd unworked block
                    level.setBlock(pos, random.nextFloat() < 0.12F ? stone : bricks, 2);
                }
            }
        }

        // veins: deep growths flush against the visible faces
        for (int i = 0; i < 6; i++) {
            Direction face = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            // A thick pillar also fills origin+1 on each axis, so its positive faces are two
            // blocks out. Negative faces are always one block out.
            pos.set(origin.getX(), ground + hover + random.nextInt(height), origin.getZ())
                    .move(face, thick && face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 2 : 1);
            // Occupied spots are skipped, so fewer than six veins may appear.
            if (!level.getBlockState(pos).isAir()) continue;
            // The vein's face property points back toward the pillar.
            level.setBlock(pos, ModBlocks.DEEP_VEINS.get().defaultBlockState()
                    .setValue(MultifaceBlock.getFaceProperty(face.getOpposite()), true), 2);
        }

        // sometimes a stub rising from the floor
        if (random.nextFloat() < 0.4F) {
            // A stub reaches at most 2 blocks above the floor. The pillar starts at least 3 blocks
            // up, so the two never touch.
            int stub = 1 + random.nextInt(3);
            for (int dy = 0; dy < stub; dy++) {
                pos.set(origin.getX(), ground + dy, origin.getZ());
                if (level.getBlockState(pos).isAir()) level.setBlock(pos, bricks, 2);
            }
        }
        return true;
    }
}
