package com.pelnovex.binding.network;

import com.pelnovex.binding.blood.Harvesting;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: perform a harvesting action on the entity with the given id.
 * The server does the work through {@link Harvesting#perform}.
 */
public record HarvestPayload(int targetId, int action) implements CustomPacketPayload {

    /** Draw blood from the target. */
    public static final int DRAW_BLOOD = 0;
    /** Take an organ from the target. */
    public static final int ORGAN = 1;

    /** Fill a vial. */
    public static final int FILL_VIAL = 20;
    /** Fill a bucket. */
    public static final int FILL_BUCKET = 21;
    /** Read a blood sample. */
    public static final int READ_BLOOD = 22;

    public static final Type<HarvestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "harvest"));

    /**
     * The target id comes first, then the action, both as varints. The action constants are not
     * contiguous: 0 and 1, then 20 to 22.
     */
    public static final StreamCodec<ByteBuf, HarvestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HarvestPayload::targetId,
            ByteBufCodecs.VAR_INT, HarvestPayload::action,
            HarvestPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HarvestPayload payload, IPayloadContext context) {
        // Ignored unless the sender is a server player.
        if (context.player() instanceof ServerPlayer player) {
            // The target id and action reach Harvesting unchanged, whatever number the client
            // sent.
            Harvesting.perform(player, payload.targetId(), payload.action());
        }
    }
}
