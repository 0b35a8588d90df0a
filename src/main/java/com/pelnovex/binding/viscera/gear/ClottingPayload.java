/*
 * Carries one game-time value, readyAt, from server to client: STREAM_CODEC encodes and decodes
 * it, type() gives NeoForge the fixed TYPE id used to route the packet, and handle passes the
 * decoded value unchanged to GearClient.clotting.
 */
package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.viscera.gear.client.GearClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends the client the game time at which clotting is ready. */
public record ClottingPayload(long readyAt) implements CustomPacketPayload {

    public static final Type<ClottingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "gear_clotting"));

    /**
     * VAR_LONG writes the long at variable length, so small values take fewer bytes; map builds a
     * new payload on decode and reads readyAt back out on encode.
     */
    public static final StreamCodec<ByteBuf, ClottingPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_LONG.map(ClottingPayload::new, ClottingPayload::readyAt);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Handled on the client by GearClient. */
    public static void handle(ClottingPayload payload, IPayloadContext context) {
        GearClient.clotting(payload.readyAt());
    }
}
