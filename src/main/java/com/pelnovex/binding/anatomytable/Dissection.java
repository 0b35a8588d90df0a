package com.pelnovex.binding.anatomytable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelnovex.binding.blood.Organ;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What has been taken from one corpse: which of its organs are out (as a
 * bitmask over the organ indices) and whether the brain is.
 * <p>
 * Carried as a {@code DataComponent} on corpse items.
 */
public record Dissection(int organs, boolean brain) {
    /**
     * No organs and no brain taken. isEmpty is true only for this state.
     */
    public static final Dissection NONE = new Dissection(0, false);
    /** Number of organ slots tracked in the bitmask. */
    public static final int MAX_ORGANS = 10;

    /**
     * Both fields are optional with defaults, so data missing a key decodes as if nothing of that
     * kind were taken.
     */
    public static final Codec<Dissection> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("organs", 0).forGetter(Dissection::organs),
            Codec.BOOL.optionalFieldOf("brain", false).forGetter(Dissection::brain)
    ).apply(i, Dissection::new));

    /**
     * Written as a VarInt mask followed by a boolean. The reader must use the same order.
     */
    public static final StreamCodec<ByteBuf, Dissection> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Dissection::organs,
            ByteBufCodecs.BOOL, Dissection::brain,
            Dissection::new);

    /**
     * An index outside 0 to MAX_ORGANS - 1 always reads as not taken, whatever bits the mask
     * holds.
     */
    public boolean taken(int index) {
        return index >= 0 && index < MAX_ORGANS && (organs >> index & 1) != 0;
    }

    public Dissection take(int index) {
        // No range check is done here. An index of MAX_ORGANS or more sets a bit that taken()
        // never reports.
        return new Dissection(organs | (1 << index), brain);
    }

    public Dissection takeBrain() {
        // Keeps the organ mask as it is and only marks the brain.
        return new Dissection(organs, true);
    }

    public boolean isEmpty() {
        return organs == 0 && !brain;
    }

    /** Organs still to be taken on a body carrying these kinds. */
    public int left(List<Organ.Kind> inside) {
        int left = 0;
        // Uses only how many kinds there are, not which ones. With 12 kinds and a mask of 0b101,
        // 10 slots are counted and 8 are left.
        for (int i = 0; i < Math.min(inside.size(), MAX_ORGANS); i++) {
            if (!taken(i)) left++;
        }
        return left;
    }
}
