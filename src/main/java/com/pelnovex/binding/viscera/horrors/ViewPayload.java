package com.pelnovex.binding.viscera.horrors;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The view the client's screen offers, client to server: FOV, aspect and
 * camera mode, so the flesh is judged seen when it is on the screen.
 */
public record ViewPayload(float fov, float aspect, int camera) implements CustomPacketPayload {
    public static final Type<ViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "horrors_view"));

    /**
     * The order of fields here is the wire order: fov, aspect, then camera as a var-int. Both
     * sides must use the same order.
     */
    public static final StreamCodec<ByteBuf, ViewPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, ViewPayload::fov,
            ByteBufCodecs.FLOAT, ViewPayload::aspect,
            ByteBufCodecs.VAR_INT, ViewPayload::camera,
            ViewPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ViewPayload payload, IPayloadContext context) {
        // Only server players are taken. SkinlessSight.report drops a non-finite view and clamps
        // the camera mode.
        if (context.player() instanceof ServerPlayer player) {
            SkinlessSight.report(player, payload.fov(), payload.aspect(), payload.camera());
        }
    }
}
