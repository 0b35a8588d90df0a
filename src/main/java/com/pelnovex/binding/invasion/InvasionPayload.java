/*
 * Carries one invasion's number, kind, centre, radius, state, phase and age from server to client,
 * where handle passes it to InvasionClient.state. The writer and the reader handle the fields in
 * the same fixed order, so any field that is added or reordered must change in both lambdas
 * together.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.invasion.client.InvasionClient;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record InvasionPayload(int id,
                              byte kind,
                              BlockPos centre,
                              float radius,
                              byte state,
                              byte phase,
                              int age) implements CustomPacketPayload {

    /**
     * The id binding:invasion_state names this payload on the wire and is the type InvasionSetup
     * registers it under.
     */
    public static final CustomPacketPayload.Type<InvasionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("binding", "invasion_state"));

    public static final StreamCodec<FriendlyByteBuf, InvasionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.id);
                buf.writeByte(p.kind);
                buf.writeBlockPos(p.centre);
                buf.writeFloat(p.radius);
                buf.writeByte(p.state);
                buf.writeByte(p.phase);
                // The age is clamped before writing, so a negative age reaches the client as 0.
                buf.writeVarInt(Math.max(0, p.age));
            },
            buf -> new InvasionPayload(
                    buf.readVarInt(),
                    buf.readByte(),
                    buf.readBlockPos(),
                    buf.readFloat(),
                    buf.readByte(),
                    buf.readByte(),
                    buf.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InvasionPayload payload, IPayloadContext context) {
        // The context is not used, and the payload goes straight to the client-side state.
        InvasionClient.state(payload);
    }
}
