package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.client.OldOneClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3f;

/**
 * The rewind packet, sent from the server to clients.
 *
 * <ul>
 *   <li><b>Warn</b> - a rewind is coming in {@code ticks}.</li>
 *   <li><b>Snap</b> - the receiving player was moved {@code ticks} back, from
 *       {@code from} to {@code to}.</li>
 *   <li><b>Streak</b> - another player nearby was moved from {@code from} to {@code to}.</li>
 * </ul>
 */
public record RewindPayload(int kind, int ticks, Vector3f from, Vector3f to)
        implements CustomPacketPayload {

    /**
     * These numbers are the values sent on the wire as kind, so the client must read them the same
     * way.
     */
    public static final int WARN = 0;
    public static final int SNAP = 1;
    /** Shown to other players watching someone rewind. */
    public static final int STREAK = 2;

    /**
     * This id must match on server and client for the payload to be recognised.
     */
    public static final Type<RewindPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "oldone_rewind"));

    /**
     * The field order here is the byte order on the wire. Reordering breaks reading on the other
     * side.
     */
    public static final StreamCodec<ByteBuf, RewindPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RewindPayload::kind,
            ByteBufCodecs.VAR_INT, RewindPayload::ticks,
            ByteBufCodecs.VECTOR3F, RewindPayload::from,
            ByteBufCodecs.VECTOR3F, RewindPayload::to,
            RewindPayload::new);

    public static RewindPayload warn(int holdTicks) {
        // The codec always writes both vectors, so warn sends zero vectors it does not use.
        return new RewindPayload(WARN, holdTicks, new Vector3f(), new Vector3f());
    }

    public static RewindPayload snap(int ticksBack, Vector3f from, Vector3f to) {
        return new RewindPayload(SNAP, ticksBack, from, to);
    }

    public static RewindPayload streak(Vector3f from, Vector3f to) {
        // A streak carries no tick count and sends 0.
        return new RewindPayload(STREAK, 0, from, to);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RewindPayload payload, IPayloadContext context) {
        // Runs the client-side handling; this is only meant to be received on the client.
        OldOneClient.rewind(payload);
    }
}
