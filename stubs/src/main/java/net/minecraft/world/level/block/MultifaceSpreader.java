// Stand-in for Minecraft's MultifaceSpreader: spreads a multiface growth to faces beside the ones it covers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class MultifaceSpreader {
    private final MultifaceBlock block;

    public MultifaceSpreader(MultifaceBlock block) {
        this.block = block;
    }

    /** Covers one more face: first in the same cell, then the same face of a neighbouring cell. */
    public boolean spreadFromRandomFaceTowardRandomDirection(BlockState state, LevelAccessor level, BlockPos pos,
            RandomSource random) {
        java.util.List<Direction> faces = new java.util.ArrayList<>(MultifaceBlock.availableFaces(state));
        if (faces.isEmpty()) {
            return false;
        }
        Direction from = faces.get(random.nextInt(faces.size()));
        for (Direction to : Direction.values()) {
            if (to.getAxis() == from.getAxis()) {
                continue;
            }
            BlockPos side = pos.relative(to);
            BlockState there = level.getBlockState(side);
            if (there.isAir() && MultifaceBlock.canAttachTo(level, from, side.relative(from), level.getBlockState(side.relative(from)))) {
                level.setBlock(side, block.defaultBlockState().setValue(MultifaceBlock.getFaceProperty(from), true), Block.UPDATE_ALL);
                return true;
            }
        }
        return false;
    }
}
