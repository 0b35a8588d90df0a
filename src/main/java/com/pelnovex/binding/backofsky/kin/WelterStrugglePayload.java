/*
 * Carries a client's notice that its player is struggling against a welter, and on receipt passes
 * that player to WelterEntity.struggle. The record has no fields, so its stream codec writes no
 * bytes and decodes to the one shared instance.
 */
package com.pelnovex.binding.backofsky.kin;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sent by a client whose player struggles against a welter. */
public record WelterStrugglePayload() implements CustomPacketPayload {

	public static final WelterStrugglePayload INSTANCE = new WelterStrugglePayload();

	public static final Type<WelterStrugglePayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "welter_struggle"));

	public static final StreamCodec<ByteBuf, WelterStrugglePayload> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(WelterStrugglePayload payload, IPayloadContext context) {
		// The handler acts only when the context's player is a ServerPlayer; otherwise the payload
		// is ignored.
		if (context.player() instanceof ServerPlayer player) {
			WelterEntity.struggle(player);
		}
	}
}
