package com.pelnovex.binding.disguise;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpsepower.CorpsePowers;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One corpse keypress from the client: either take the worn corpse off, or use
 * its power.
 */
public record CorpseKeyPayload(boolean takeOff) implements CustomPacketPayload {

	public static final Type<CorpseKeyPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("binding", "disguise_key"));

	/**
	 * The codec writes one boolean. composite reads it back through the canonical constructor, so
	 * encoding and decoding stay in step with the record's single field.
	 */
	public static final StreamCodec<ByteBuf, CorpseKeyPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, CorpseKeyPayload::takeOff, CorpseKeyPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(CorpseKeyPayload msg, IPayloadContext ctx) {
		// Presses from players who are dead, spectating or not server players are dropped before
		// any corpse state is touched.
		if (!(ctx.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator())
			return;

		if (msg.takeOff()) {
			WornCorpses.takeOff(player);
			return;
		}

		// A null result means nothing is worn, so a power press then does nothing.
		CorpseData corpse = WornCorpses.disguise(player);
		if (corpse != null)
			CorpsePowers.use(player, corpse);
	}
}
