/*
 * Carries an entity id and a tick count from server to client as a pair of variable-length ints,
 * and on arrival hands both to the client's inked handler.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.SpoilsClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client that an entity has been inked, and for how many ticks.
 */
public record InkPayload(
		int entityId,
		int ticks
) implements CustomPacketPayload {

	/**
	 * Both sides must register this same id for the payload to be routed here.
	 */
	public static final Type<InkPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("binding", "spoils_ink"));
	/**
	 * The codec writes and reads entityId first, then ticks, and rebuilds the record through its
	 * constructor.
	 */
	public static final StreamCodec<ByteBuf, InkPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT,
			InkPayload::entityId, ByteBufCodecs.VAR_INT, InkPayload::ticks, InkPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(InkPayload payload, IPayloadContext context) {
		SpoilsClient.inked(payload.entityId(), payload.ticks());
	}

}
