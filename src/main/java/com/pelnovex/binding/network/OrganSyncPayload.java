/*
 * Carries an entity id and five integer fields describing that entity's body state to the client.
 * STREAM_CODEC writes all six as VarInts in record order and rebuilds the record through the
 * canonical constructor. handle gives the whole payload to ClientHooks.bodySync, which reads the
 * fields itself.
 */
package com.pelnovex.binding.network;

import com.pelnovex.binding.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The body state of an entity — missing and eldritch organs, limbs, heart and
 * head — sent to the client, which hands it to {@link ClientHooks#bodySync}.
 */
public record OrganSyncPayload(int entityId, int missing, int eldritch, int limbs, int heartless, int headless)
        implements CustomPacketPayload {

    public static final Type<OrganSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "organs"));

    /**
     * composite passes the decoded values to OrganSyncPayload::new by position. This list must
     * therefore follow the record's parameter order, or the client would receive fields swapped,
     * for example limbs landing in eldritch.
     */
    public static final StreamCodec<ByteBuf, OrganSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OrganSyncPayload::entityId,
            ByteBufCodecs.VAR_INT, OrganSyncPayload::missing,
            ByteBufCodecs.VAR_INT, OrganSyncPayload::eldritch,
            ByteBufCodecs.VAR_INT, OrganSyncPayload::limbs,
            ByteBufCodecs.VAR_INT, OrganSyncPayload::heartless,
            ByteBufCodecs.VAR_INT, OrganSyncPayload::headless,
            OrganSyncPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OrganSyncPayload payload, IPayloadContext context) {
        ClientHooks.bodySync(payload);
    }
}
