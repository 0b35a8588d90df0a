package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.backofsky.WhorlLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A sleep bell's block entity. It keeps the game time of the last ring
 * and the flag that came with it.
 */
public class SleepBellBlockEntity extends BlockEntity {
    // Far in the past until the bell is first rung.
    private long rungAt = -1000;
    /**
     * 0 reads as false, so an unrung bell has no flag.
     */
    private int rungTrue;

    public SleepBellBlockEntity(BlockPos pos, BlockState state) {
        // Needs the bell entity type registered before any bell is placed.
        super(OldestBlocks.SLEEP_BELL_ENTITY.get(), pos, state);
    }

    /** Stamps the ring with the game time and the event's flag. */
    void rung(long gameTime, int param) {
        rungAt = gameTime;
        rungTrue = param;
    }

    public long rungAt() { return rungAt; }
    /**
     * Any nonzero event param counts as true.
     */
    public boolean rungTrue() { return rungTrue != 0; }

    /** 0..BELLS-1 for this block's spot on this copy, -1 if not one. */
    public static int bellAt(BlockPos bellPos) {
        int copy = WhorlLayout.copyAt(bellPos);
        // The position lies in no copy.
        if (copy < 0) return -1;
        BlockPos c = WhorlLayout.centre(copy);
        // The offset from the copy's centre is matched against the template's bell offsets. The
        // first match wins.
        int dx = bellPos.getX() - c.getX(), dy = bellPos.getY() - c.getY(), dz = bellPos.getZ() - c.getZ();
        for (int i = 0; i < RoundTemplate.BELLS.length; i++) {
            int[] b = RoundTemplate.BELLS[i];
            if (b[0] == dx && b[1] == dy && b[2] == dz) return i;
        }
        return -1;
    }
}
