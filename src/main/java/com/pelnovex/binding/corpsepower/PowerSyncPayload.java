/*
 * Carries one player's current power to the client: its name, its cooldown with the total, and its
 * active time with the total. The codec writes the four ints as variable-length integers followed
 * by the name as a UTF-8 string, and handle passes the decoded record to PowersClient.sync.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpsepower.client.PowersClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the current power's cooldown and active time, handed to the
 * client-side power display.
 */
public record PowerSyncPayload(int cooldown, int cooldownTotal, int active, int activeTotal,
                               String power) implements CustomPacketPayload {

    public static final Type<PowerSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "powers_sync"));

    /**
     * The getters are listed in the order of the record's constructor, and the same order is used
     * to read the fields back, so the fields must be reordered in both places at once.
     */
    public static final StreamCodec<ByteBuf, PowerSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PowerSyncPayload::cooldown,
            ByteBufCodecs.VAR_INT, PowerSyncPayload::cooldownTotal,
            ByteBufCodecs.VAR_INT, PowerSyncPayload::active,
            ByteBufCodecs.VAR_INT, PowerSyncPayload::activeTotal,
            ByteBufCodecs.STRING_UTF8, PowerSyncPayload::power,
            PowerSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PowerSyncPayload payload, IPayloadContext context) {
        PowersClient.sync(payload);
    }
}
