package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.backofsky.WhorlLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of a key; which key it is follows from where it stands in the Round. */
public class PipeKeysBlockEntity extends BlockEntity {

    public PipeKeysBlockEntity(BlockPos pos, BlockState state) {
        super(OldestBlocks.PIPE_KEYS_ENTITY.get(), pos, state);
    }

    /** The key index 0–5, or -1 if this is not a key's place. */
    public int index() {
        return keyAt(worldPosition);
    }

    /**
     * The key index 0–5 at {@code pos}, from its offset to the centre of its Whorl copy matched against
     * {@link RoundTemplate#KEY}; -1 if no key belongs there.
     */
    public static int keyAt(BlockPos pos) {
        // A negative copy means the position lies in no Whorl copy.
        int copy = WhorlLayout.copyAt(pos);
        if (copy < 0) return -1;
        BlockPos c = WhorlLayout.centre(copy);
        // Keys stand on the layer of the centre.
        int dx = pos.getX() - c.getX();
        int dz = pos.getZ() - c.getZ();
        // Only the centre's layer can hold a key, whatever dx and dz match.
        if (pos.getY() != c.getY()) return -1;
        // The index is the row of KEY that matches; the first match wins.
        for (int i = 0; i < 6; i++)
            if (RoundTemplate.KEY[i][0] == dx && RoundTemplate.KEY[i][1] == dz) return i;
        return -1;
    }
}
