/*
 * A record carrying a guide update from server to client: a state byte, a goal position and a list
 * of long path entries. `STREAM_CODEC` writes the three fields in that order and rebuilds the
 * record from them. It writes each path entry as a variable-length long and limits the list to 56
 * entries. `handle` passes the decoded payload straight to `LanternClient.guide`.
 */
package com.pelnovex.binding.lantern;

import com.pelnovex.binding.lantern.client.LanternClient;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3f;

/**
 * Server to client: the guide's state, its goal and the way to it,
 * handed to {@link LanternClient}.
 *
 * @param state {@link #AWAY}, {@link #SEEKING}, {@link #THERE} or {@link #NOTHING}
 */
public record LanternGuidePayload(byte state, Vector3f goal, List<Long> path)
		implements CustomPacketPayload {
	/**
	 * The four states travel as the payload's single `state` byte.
	 */
	public static final byte AWAY = 0;
	public static final byte SEEKING = 1;
	public static final byte THERE = 2;
	public static final byte NOTHING = 3;

	/**
	 * The channel id `binding:lantern_guide` that ties this payload to its codec and handler.
	 */
	public static final Type<LanternGuidePayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("binding", "lantern_guide"));

	public static final StreamCodec<ByteBuf, LanternGuidePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BYTE, LanternGuidePayload::state,
			ByteBufCodecs.VECTOR3F, LanternGuidePayload::goal,
			ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(56)), LanternGuidePayload::path,
			LanternGuidePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(LanternGuidePayload payload, IPayloadContext context) {
		LanternClient.guide(payload);
	}
}
