package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.cult.great.grafter.client.GrafterStandIn;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent to clients when a wearer starts the stolen stitch: carries the wearer's entity id and a tick
 * count, handed on to the client's stand-in.
 */
public record GrafterSkinPayload(int entity, int into) implements CustomPacketPayload {

	/**
	 * The id has to match on server and client, or the payload can't be routed.
	 */
	public static final Type<GrafterSkinPayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "grafter_skin_fling"));

	/**
	 * The order of fields here is the wire order: entity first, then into, both as var ints.
	 * Reordering them breaks clients on the older order.
	 */
	public static final StreamCodec<ByteBuf, GrafterSkinPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, GrafterSkinPayload::entity,
			ByteBufCodecs.VAR_INT, GrafterSkinPayload::into,
			GrafterSkinPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Pass the fling on to the client's stand-in. */
	public static void handle(GrafterSkinPayload payload, IPayloadContext context) {
		// The entity id is the wearer's network id, which the receiving client resolves in its own
		// level.
		GrafterStandIn.flung(payload.entity(), payload.into());
	}
}
