package com.pelnovex.binding.ritual;

import com.pelnovex.binding.block.SigilBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The ring of eight sigil spots around each altar, at radius three. A sigil
 * may sit on its spot or one block below or above it.
 */
public final class RitualRing {
    public static final int SIZE = 8;

    /** The altar-relative slot order every ring shares, clockwise from north. */
    public static final BlockPos[] OFFSETS = {
            new BlockPos(0, 0, -3), new BlockPos(2, 0, -2),
            new BlockPos(3, 0, 0), new BlockPos(2, 0, 2),
            new BlockPos(0, 0, 3), new BlockPos(-2, 0, 2),
            new BlockPos(-3, 0, 0), new BlockPos(-2, 0, -2)};

    /** Horizontal radius of the ring's inside. */
    public static final double INSIDE = 3.2;

    private RitualRing() {}

    /** The sigil block of a slot — on the spot, one below or one above — or null if empty. */
    @Nullable
    public static BlockPos sigilAt(Level level, BlockPos altar, int slot) {
        // Checked in the order spot, below, above. The first sigil found wins, so one on the spot
        // hides any above or below it.
        BlockPos spot = altar.offset(OFFSETS[slot]);
        if (level.getBlockState(spot).getBlock() instanceof SigilBlock) return spot;
        if (level.getBlockState(spot.below()).getBlock() instanceof SigilBlock) return spot.below();
        if (level.getBlockState(spot.above()).getBlock() instanceof SigilBlock) return spot.above();
        return null;
    }

    /** The sigils the ring holds right now, null where a slot is empty. */
    public static Sigil[] read(Level level, BlockPos altar) {
        Sigil[] ring = new Sigil[SIZE];
        for (int i = 0; i < SIZE; i++) {
            BlockPos pos = sigilAt(level, altar, i);
            // A state value outside the sigils reads as an empty slot, because byIndex returns
            // null.
            if (pos != null) ring[i] = Sigil.byIndex(level.getBlockState(pos).getValue(SigilBlock.SIGIL));
        }
        return ring;
    }

    /** Number of empty slots. */
    public static int missing(Sigil[] ring) {
        int n = 0;
        for (Sigil sigil : ring) {
            if (sigil == null) n++;
        }
        return n;
    }

    /** Wrong slots under a rotation: how far this placement is from the wanted ring. */
    public static int wrong(Sigil[] ring, Sigil[] needed, int rotation) {
        int n = 0;
        for (int k = 0; k < SIZE; k++) {
            // Example: rotation 2 compares needed[0] with slot 2 (east) and needed[7] with slot 1.
            // An empty slot always counts as wrong, since the wanted rings hold no nulls.
            if (ring[(rotation + k) % SIZE] != needed[k]) n++;
        }
        return n;
    }

    /** The rotation that reproduces the wanted ring, or -1. */
    public static int matchStart(Sigil[] ring, Sigil[] needed) {
        // The lowest matching rotation is returned. Wanted rings have eight distinct sigils, so at
        // most one rotation can match.
        for (int start = 0; start < SIZE; start++) {
            if (wrong(ring, needed, start) == 0) return start;
        }
        return -1;
    }

    /** The fewest wrong slots over all rotations. */
    public static int fewestWrong(Sigil[] ring, Sigil[] needed) {
        // SIZE is the most slots any rotation can get wrong.
        int best = SIZE;
        for (int start = 0; start < SIZE; start++) best = Math.min(best, wrong(ring, needed, start));
        return best;
    }

    /** True while the entity is within the ring's radius plus slack, near the altar's height. */
    public static boolean inside(Entity entity, BlockPos altar, double slack) {
        // Horizontal distance is measured from the block centre. Height is measured from the
        // altar's base, with both vertical bounds exclusive.
        double dx = entity.getX() - (altar.getX() + 0.5);
        double dz = entity.getZ() - (altar.getZ() + 0.5);
        double dy = entity.getY() - altar.getY();
        double r = INSIDE + slack;
        return dx * dx + dz * dz <= r * r && dy > -2.5 && dy < 3.0;
    }

}
