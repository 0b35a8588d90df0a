/*
 * Keyhole entities get a renderer that draws no ground shadow and only queues each keyhole with
 * GateClient during the entity pass.
 */
package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.yog.KeyholeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws nothing directly: each keyhole is handed to {@link GateClient},
 * which draws it later in the frame.
 */
public class KeyholeRenderer extends EntityRenderer<KeyholeEntity> {

    /**
     * This path is only reported through getTextureLocation; render itself never uses it.
     */
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gatekeeper/keyhole.png");

    public KeyholeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // With a zero radius the dispatcher skips the ground shadow under the keyhole.
        this.shadowRadius = 0;
    }

    /**
     * Runs once per visible keyhole per frame, so GateClient receives one entry per keyhole each
     * frame.
     */
    @Override
    public void render(KeyholeEntity keyhole, float yaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        // Queued, not drawn here.
        GateClient.keyholeLater(keyhole);
    }

    @Override
    public ResourceLocation getTextureLocation(KeyholeEntity keyhole) {
        return TEXTURE;
    }
}
