// Stand-in for Minecraft's WalkNodeEvaluator: path types for walking mobs, read from the block map.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeStatic(context, new BlockPos.MutableBlockPos(x, y, z));
    }

    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        return getPathTypeStatic(new PathfindingContext(mob.level(), mob), pos.mutable());
    }

    /** A cell is walkable when it is open and the cell below is something to stand on. */
    public static PathType getPathTypeStatic(PathfindingContext context, BlockPos.MutableBlockPos pos) {
        BlockGetter level = context.level();
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        PathType here = getPathTypeFromState(level, pos);
        if (here == PathType.OPEN && y >= level.getMinBuildHeight() + 1) {
            BlockPos below = new BlockPos(x, y - 1, z);
            PathType under = getPathTypeFromState(level, below);
            if (under == PathType.DAMAGE_FIRE || under == PathType.LAVA) {
                return PathType.DAMAGE_FIRE;
            }
            if (under == PathType.DAMAGE_OTHER) {
                return PathType.DAMAGE_OTHER;
            }
            if (under == PathType.WATER) {
                return PathType.WATER_BORDER;
            }
            // Unlike Minecraft, no neighbouring blocks are checked, so a walkable cell beside fire
            // or a cactus stays WALKABLE rather than becoming a danger type.
            if (under != PathType.OPEN) {
                return PathType.WALKABLE;
            }
        }
        return here;
    }

    /** What the block at a position is to a walker, from its state alone. */
    public static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        PathType hooked = state.getBlock().getBlockPathType(state, level, pos, null);
        if (hooked != null) {
            return hooked;
        }
        if (state.isAir()) {
            return PathType.OPEN;
        }
        if (state.is(Blocks.FIRE) || state.is(Blocks.MAGMA_BLOCK) || CampfireBlock.isLitCampfire(state)) {
            return PathType.DAMAGE_FIRE;
        }
        if (state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.CACTUS)) {
            return PathType.DAMAGE_OTHER;
        }
        if (state.is(Blocks.COBWEB)) {
            return PathType.DANGER_OTHER;
        }
        if (state.getBlock() instanceof LeavesBlock) {
            return PathType.LEAVES;
        }
        if (state.getBlock() instanceof FenceBlock || state.getBlock() instanceof WallBlock) {
            return PathType.FENCE;
        }
        // A closed gate gives BLOCKED here, while Minecraft treats a closed fence gate as FENCE.
        if (state.getBlock() instanceof FenceGateBlock) {
            return state.getValue(FenceGateBlock.OPEN) ? PathType.OPEN : PathType.BLOCKED;
        }
        // Every closed door counts as wooden here, iron ones included, unlike Minecraft, which
        // gives DOOR_IRON_CLOSED for iron doors.
        if (state.getBlock() instanceof DoorBlock) {
            return state.getValue(DoorBlock.OPEN) ? PathType.DOOR_OPEN : PathType.DOOR_WOOD_CLOSED;
        }
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) {
            return PathType.LAVA;
        }
        if (fluid.is(FluidTags.WATER)) {
            return PathType.WATER;
        }
        return state.isPathfindable(net.minecraft.world.level.pathfinder.PathComputationType.LAND)
                ? PathType.OPEN : PathType.BLOCKED;
    }
}
