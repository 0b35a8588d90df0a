package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.unwoken.client.LiftWash;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -&gt; client: start the lift whiteout.
 *
 * One int: how long to run the whiteout. The client hands it straight to
 * {@link LiftWash#start(int)}; this class never touches {@code LiftWash}'s
 * fade state itself.
 */
public record LiftPayload(int ticks) implements CustomPacketPayload {

    /**
     * Both sides match the payload on this id, so it must be registered the same way on client and
     * server.
     */
    public static final Type<LiftPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "unwoken_lift"));

    /**
     * One field, so one codec pair feeds the record constructor. VAR_INT keeps small tick counts
     * to a byte or two.
     */
    public static final StreamCodec<ByteBuf, LiftPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LiftPayload::ticks,
                    LiftPayload::new);

    /** The single sender spot so the caller never holds a {@link PacketDistributor} import. */
    public static void send(ServerPlayer player, int ticks) {
        PacketDistributor.sendToPlayer(player, new LiftPayload(ticks));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * No range check happens here, so LiftWash.start gets whatever count the server sent.
     */
    public static void handle(LiftPayload payload, IPayloadContext context) {
        LiftWash.start(payload.ticks());
    }
}
