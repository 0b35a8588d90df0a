/*
 * Carries one skin-moment update from server to client as a seven-field record and hands it to
 * SkinMoments when it arrives. The codec writes entity, ticks and into as VarInts, moment as one
 * byte and the position as three doubles. Decode reads them back in the same order.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpsepower.client.SkinMoments;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells clients that a player is showing a skin moment: which entity, which
 * moment, how long it lasts, how far it has already run, and where it shows.
 */
public record SkinMomentPayload(int entity, byte moment, int ticks, int into,
                                double x, double y, double z) implements CustomPacketPayload {
    /**
     * Both sides route the payload by the id binding:skin_moment.
     */
    public static final Type<SkinMomentPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "skin_moment"));

    public static final StreamCodec<ByteBuf, SkinMomentPayload> STREAM_CODEC =
            new StreamCodec<>() {
                public SkinMomentPayload decode(ByteBuf buf) {
                    // The arguments follow encode's write order, and Java evaluates them left to
                    // right, so each read lines up with its field.
                    return new SkinMomentPayload(
                            ByteBufCodecs.VAR_INT.decode(buf), buf.readByte(),
                            ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                            buf.readDouble(), buf.readDouble(), buf.readDouble());
                }

                public void encode(ByteBuf buf, SkinMomentPayload payload) {
                    // A VarInt is short for small non-negative values such as entity ids and tick
                    // counts; a negative int takes the full five bytes.
                    ByteBufCodecs.VAR_INT.encode(buf, payload.entity());
                    buf.writeByte(payload.moment());
                    ByteBufCodecs.VAR_INT.encode(buf, payload.ticks());
                    ByteBufCodecs.VAR_INT.encode(buf, payload.into());
                    buf.writeDouble(payload.x());
                    buf.writeDouble(payload.y());
                    buf.writeDouble(payload.z());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Hands the payload to the client's skin moments. */
    public static void handle(SkinMomentPayload payload, IPayloadContext context) {
        // Passes the payload to SkinMoments.receive unchanged; the context is not used.
        SkinMoments.receive(payload);

    }
}
