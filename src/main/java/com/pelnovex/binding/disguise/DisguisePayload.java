/*
 * Carries what one entity is wearing from the server to clients. The server fills it with the
 * wearer's entity id and the worn stack, and the stream codec writes and reads it. On arrival, the
 * handler hands both values to the client-side disguise state, which applies them to that entity.
 */
package com.pelnovex.binding.disguise;

import com.pelnovex.binding.disguise.client.DisguiseClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** What someone is wearing, as seen by someone else: empty stack means nothing. */
public record DisguisePayload(int entityId, ItemStack worn) implements CustomPacketPayload {

    public static final Type<DisguisePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "disguise_sync"));

    /**
     * Writes the id as a variable-length int and then the stack. The optional codec lets an empty
     * stack travel, which is how a cleared disguise reaches clients.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DisguisePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DisguisePayload::entityId,
            ItemStack.OPTIONAL_STREAM_CODEC, DisguisePayload::worn,
            DisguisePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DisguisePayload payload, IPayloadContext context) {
        DisguiseClient.sync(payload.entityId(), payload.worn());
    }
}
