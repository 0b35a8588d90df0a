package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.cult.great.cantor.client.CantorStandIn;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells clients to update the Cantor stand-in of an entity. */
public record CantorSkinPayload(int entity, byte action, int into) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CantorSkinPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("binding", "cantor_skin"));

    /**
     * entity is the network id from getId, not the UUID, so the client resolves it against the
     * entities it already tracks.
     */
    public static final StreamCodec<ByteBuf, CantorSkinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CantorSkinPayload::entity,
            ByteBufCodecs.BYTE, CantorSkinPayload::action,
            ByteBufCodecs.VAR_INT, CantorSkinPayload::into,
            CantorSkinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CantorSkinPayload payload, IPayloadContext context) {
        CantorStandIn.shown(payload.entity(), payload.action(), payload.into());
    }
}
