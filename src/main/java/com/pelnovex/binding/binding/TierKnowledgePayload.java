package com.pelnovex.binding.binding;

import com.pelnovex.binding.binding.client.KnownTiers;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client the highest tier of the table the player knows
 * ({@code known}) and, when it just widened, the tier it widened from
 * ({@code from}, otherwise 0).
 */
public record TierKnowledgePayload(int known, int from) implements CustomPacketPayload {

    public static final Type<TierKnowledgePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "binding_tiers"));

    /**
     * Both fields are VarInts, handled in the order listed, which must match the record's
     * component order for the constructor.
     */
    public static final StreamCodec<ByteBuf, TierKnowledgePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TierKnowledgePayload::known,
            ByteBufCodecs.VAR_INT, TierKnowledgePayload::from,
            TierKnowledgePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TierKnowledgePayload payload, IPayloadContext context) {
        // Hands both values to the client-side KnownTiers. from stays 0 unless the tier just
        // widened.
        KnownTiers.set(payload.known(), payload.from());
    }
}
