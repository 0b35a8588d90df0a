// Stand-in for Minecraft's PistonStructureResolver: works out which blocks a piston push moves and which it breaks.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        if (extending) {
            this.pushDirection = pistonDirection;
            this.startPos = pistonPos.relative(pistonDirection);
        } else {
            this.pushDirection = pistonDirection.getOpposite();
            this.startPos = pistonPos.relative(pistonDirection, 2);
        }
    }

    /** Walks the line in front of the piston: movable blocks are pushed, destroyable ones broken; false when blocked. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        // Walks one straight line only: unlike Minecraft, slime and honey blocks drag in no side
        // blocks.
        for (int i = 0; i <= MAX_PUSH_DEPTH; i++) {
            BlockState state = level.getBlockState(pos);
            // Reaching the piston counts as success here, where Minecraft fails the push.
            if (state.isAir() || pos.equals(pistonPos)) {
                return true;
            }
            PushReaction reaction = state.getPistonPushReaction();
            if (state.getDestroySpeed(level, pos) < 0.0F || reaction == PushReaction.BLOCK
                    || (!extending && reaction == PushReaction.PUSH_ONLY)) {
                // Retracting against an unmovable first block yields true here, and Minecraft
                // returns false.
                return !extending && i == 0 && toPush.isEmpty();
            }
            if (reaction == PushReaction.DESTROY) {
                if (extending) {
                    toDestroy.add(pos);
                    return true;
                }
                return true;
            }
            if (i == MAX_PUSH_DEPTH) {
                return false;
            }
            toPush.add(pos);
            if (!extending) {
                return true;
            }
            pos = pos.relative(pushDirection);
        }
        return false;
    }

    public Direction getPushDirection() {
        return pushDirection;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
