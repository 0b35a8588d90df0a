/*
 * Carries one throw gesture from server to clients as two var-ints, the thrower's entity id and a
 * tick count, and on arrival passes both to SleeplessStandIn.thrown.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.unwoken.great.sleepless.client.SleeplessStandIn;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → everyone watching: watch the fan be thrown, for (round about) this long. */
public record SleeplessSkinPayload(int entity, int into) implements CustomPacketPayload {

    public static final Type<SleeplessSkinPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "sleepless_skin_throw"));

    /**
     * The codec writes entity then into and reads them back in that order into the constructor, so
     * the field order and the codec must change together.
     */
    public static final StreamCodec<ByteBuf, SleeplessSkinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SleeplessSkinPayload::entity,
            ByteBufCodecs.VAR_INT, SleeplessSkinPayload::into,
            SleeplessSkinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SleeplessSkinPayload payload, IPayloadContext context) {
        // The entity value is the thrower's getId() number, not its UUID.
        SleeplessStandIn.thrown(payload.entity(), payload.into());
    }
}
