/*
 * Carries one player's split state from the server to clients. SlumberSplit sends it to trackers
 * and the player when splitting or joining, and to a new watcher on start tracking. On arrival it
 * updates the client-side id set that isSplit reads on the client, then tells SlumberSplitClient.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.SlumberSplitClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Split state of one player, server to tracking clients. */
public record SlumberSplitPayload(int entityId, boolean split) implements CustomPacketPayload {
    public static final Type<SlumberSplitPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "slumber_split"));

    /**
     * Writes the entity id as a var-int, then the flag; the getter order must match the
     * constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, SlumberSplitPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SlumberSplitPayload::entityId,
                    ByteBufCodecs.BOOL, SlumberSplitPayload::split,
                    SlumberSplitPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The client mirror is updated before SlumberSplitClient.changed runs, so it already holds the
     * new state.
     */
    public static void handle(SlumberSplitPayload payload, IPayloadContext context) {
        SlumberSplit.clientSet(payload.entityId(), payload.split());
        SlumberSplitClient.changed(payload.entityId(), payload.split());
    }
}
