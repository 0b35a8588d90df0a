/*
 * Carries one night's open-eye state from the server to clients as a record. of() flattens an
 * EyeNight into fields, returning the shared SHUT record when the night is not open. STREAM_CODEC
 * writes and reads those fields in one fixed order, and handle() passes the decoded record to
 * OpenEyeClient.state. write and read must list the fields in the same order with the same
 * encodings, or every later field is misread.
 */
package com.pelnovex.binding.openeye;

import com.pelnovex.binding.openeye.client.OpenEyeClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The open eye's state for a night, sent from the server to clients.
 *
 * @see OpenEyeClient  the consumer
 */
public record OpenEyePayload(
        boolean open,
        int cause,
        long openedAt,
        int openTicks,
        long closingAt,
        int closeTicks,
        float bearing,
        int gazeId,
        long gazeStart,
        long gazeUntil,
        Vec3 gazeAt,
        long focusStart,
        int focusTicks,
        Vec3 focus) implements CustomPacketPayload {

    /**
     * Identifies this payload on the wire; type() returns it, and OpenEyeSetup registers the codec
     * and handler under it.
     */
    public static final Type<OpenEyePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "openeye_state"));

    public static final StreamCodec<FriendlyByteBuf, OpenEyePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p), buf -> read(buf));

    /** The night, as a packet. */
    static OpenEyePayload of(EyeNight night, ServerLevel level) {
        // A closed night always sends the shared SHUT record, so none of the night's other fields
        // are read.
        if (!night.open) return SHUT;

        /*
         * The gazed-at player is sent as an entity id and position, and only
         * when that player is in this level; otherwise the id stays -1.
         */
        int gazeId = -1;
        Vec3 gazeAt = Vec3.ZERO;
        if (night.gazeOn != null) {
            // The lookup covers every online player on the server, so the level check below drops
            // a player who is online but in another level.
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(night.gazeOn);
            if (target != null && target.level() == level) {
                gazeId = target.getId();
                gazeAt = target.position();
            }
        }
        // Without a focus, focusStart goes out as -1, focusTicks as 0 and the point as the zero
        // vector, the same values SHUT carries.
        boolean focusing = night.focus != null;
        return new OpenEyePayload(true, night.cause.ordinal(), night.openedAt, night.openTicks,
                night.closingAt, night.closeTicks, night.bearing,
                gazeId, night.gazeStart, night.gazeUntil, gazeAt,
                focusing ? night.focusStart : -1L, focusing ? night.focusTicks : 0,
                focusing ? night.focus : Vec3.ZERO);
    }

    /**
     * Closed-state record: openTicks and closeTicks are 1, and closingAt, gazeId and focusStart
     * are -1.
     */
    public static final OpenEyePayload SHUT = new OpenEyePayload(false, 0, 0L, 1, -1L, 1, 0f, -1, 0L, 0L, Vec3.ZERO, -1L, 0, Vec3.ZERO);

    private static void write(FriendlyByteBuf buf, OpenEyePayload p) {
        buf.writeBoolean(p.open);
        buf.writeVarInt(p.cause);
        buf.writeLong(p.openedAt);
        buf.writeVarInt(p.openTicks);
        buf.writeLong(p.closingAt);
        buf.writeVarInt(p.closeTicks);
        buf.writeFloat(p.bearing);
        buf.writeVarInt(p.gazeId + 1); // shifted by one so the -1 sentinel is written as 0
        buf.writeLong(p.gazeStart);
        buf.writeLong(p.gazeUntil);
        vec(buf, p.gazeAt);
        buf.writeLong(p.focusStart);
        buf.writeVarInt(p.focusTicks);
        vec(buf, p.focus);
    }

    /**
     * Java evaluates constructor arguments left to right, which keeps these reads in the order
     * write used. The gaze id is shifted back, so a written 0 becomes -1 again.
     */
    private static OpenEyePayload read(FriendlyByteBuf buf) {
        return new OpenEyePayload(buf.readBoolean(), buf.readVarInt(), buf.readLong(),
                buf.readVarInt(), buf.readLong(), buf.readVarInt(), buf.readFloat(),
                buf.readVarInt() - 1, buf.readLong(), buf.readLong(), vec(buf),
                buf.readLong(), buf.readVarInt(), vec(buf));
    }

    /**
     * Writes three doubles, x then y then z; the reading overload below takes them back in that
     * order.
     */
    private static void vec(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 vec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Ignores the context and hands the decoded payload straight to the client-side state.
     */
    public static void handle(OpenEyePayload payload, IPayloadContext context) {
        OpenEyeClient.state(payload);
    }
}
