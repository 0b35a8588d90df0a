// Stand-in for Minecraft's StandingAndWallBlockItem: places a standing block, or its wall form against a side.
package net.minecraft.world.item;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;
    private final Direction attachmentDirection;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.wallBlock = wallBlock;
        this.attachmentDirection = attachmentDirection;
    }

    protected boolean canPlace(LevelReader level, BlockState state, BlockPos pos) {
        return state.canSurvive(level, pos);
    }

    @Override
    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState wall = wallBlock.getStateForPlacement(context);
        BlockState chosen = null;
        LevelReader level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        for (Direction d : context.getNearestLookingDirections()) {
            if (d != attachmentDirection.getOpposite()) {
                BlockState candidate = d == attachmentDirection ? getBlock().getStateForPlacement(context) : wall;
                if (candidate != null && canPlace(level, candidate, pos)) {
                    chosen = candidate;
                    break;
                }
            }
        }
        return chosen != null && context.getLevel().isUnobstructed(chosen, pos, CollisionContext.empty()) ? chosen : null;
    }

    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {
        super.registerBlocks(map, item);
        map.put(wallBlock, item);
    }
}
