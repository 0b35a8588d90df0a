package com.pelnovex.binding.summon.heart;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A rib's block entity: finds the altar the rib belongs to, searching again at most every
 * {@link #LOOK_EVERY} ticks.
 */
public class RibBlockEntity extends BlockEntity {
    private static final int LOOK_EVERY = 20;

    /** The altar position from the last search. */
    @Nullable
    private BlockPos heart;
    /**
     * This is kept apart from heart because a null heart is a valid search result.
     */
    private boolean looked;
    private long lookedAt;

    public RibBlockEntity(BlockPos pos, BlockState state) {
        super(StageBlocks.RIB_ENTITY.get(), pos, state);
    }

    /** The altar's block entity, or null. */
    @Nullable
    public HeartAltarBlockEntity heart() {
        Level level = getLevel();
        if (level == null) {
            return null;
        }
        long now = level.getGameTime();
        // If the game time runs backwards, the search runs again instead of waiting.
        if (!looked || now - lookedAt >= LOOK_EVERY || now < lookedAt) {
            looked = true;
            lookedAt = now;
            heart = HeartStage.heartOf(level, worldPosition);
        }
        // The block entity is read again on every call, so a removed altar gives null before the
        // next search.
        return heart != null && level.getBlockEntity(heart) instanceof HeartAltarBlockEntity altar ? altar : null;
    }
}
