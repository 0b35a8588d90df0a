package com.pelnovex.binding.spoils;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the client to ask for a star step; the server runs
 * {@link FirstdarkPowers#starStep(ServerPlayer, boolean)} for the sending player.
 */
public record StarStepPayload() implements CustomPacketPayload {

	/** The payload carries no data, so one instance serves every send. */
	public static final StarStepPayload INSTANCE = new StarStepPayload();

	/**
	 * The id binding:star_step must be the same on client and server.
	 */
	public static final Type<StarStepPayload> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "star_step"));

	/**
	 * The unit codec writes no bytes and decodes every packet to INSTANCE.
	 */
	public static final StreamCodec<ByteBuf, StarStepPayload> STREAM_CODEC =
		StreamCodec.unit(INSTANCE);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(StarStepPayload payload, IPayloadContext context) {
		// The step runs only when the sender is a ServerPlayer; otherwise the payload is dropped.
		if (context.player() instanceof ServerPlayer player) {
			FirstdarkPowers.starStep(player, false);
		}
	}
}
