// Stand-in for Minecraft's PathfindingContext: the level and mob a path type is judged for.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final BlockGetter level;
    private final Mob mob;
    private final BlockPos mobPosition;

    public PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
        this.mob = mob;
        this.mobPosition = mob.blockPosition();
    }

    public BlockGetter level() {
        return level;
    }

    public Mob mob() {
        return mob;
    }

    public BlockPos mobPosition() {
        return mobPosition;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /**
     * No path-type cache here, so each call reads the block afresh, whereas Minecraft consults its
     * server level's cache.
     */
    public PathType getPathTypeFromState(int x, int y, int z) {
        return WalkNodeEvaluator.getPathTypeFromState(level, new BlockPos(x, y, z));
    }
}
