/*
 * Draws the ichor glob as a single full-bright square that always faces the camera. The square
 * spins and pulses as the glob's tick count rises, and drawing then passes to the base renderer.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.entity.IchorGlobEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the glob as a camera-facing, spinning and wobbling emissive quad.
 */
public class IchorGlobRenderer extends EntityRenderer<IchorGlobEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/ichor_glob.png");
    private static final RenderType TYPE = RenderType.entityTranslucentEmissive(TEXTURE);

    public IchorGlobRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected int getBlockLightLevel(IchorGlobEntity glob, BlockPos pos) {
        // Reports full block light whatever the glob's surroundings.
        return 15;
    }

    @Override
    public void render(IchorGlobEntity glob, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float time = glob.tickCount + partialTick;
        pose.pushPose();
        pose.translate(0, 0.2f, 0);
        // Copying the camera rotation turns the quad to face the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // 12° per tick makes a full turn every 30 ticks.
        pose.mulPose(Axis.ZP.rotationDegrees(time * 12f));
        // wobble runs from 0.88 to 1.12. Width is multiplied and height divided by the same
        // factor, so the glob squashes as it stretches.
        float wobble = 1f + 0.12f * (float) Math.sin(time * 0.9f);
        pose.scale(0.7f * wobble, 0.7f / wobble, 0.7f);
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(TYPE);
        // v = 1 on the lower vertices keeps the texture upright.
        vertex(vc, last, -0.5f, -0.5f, 0, 1);
        vertex(vc, last, 0.5f, -0.5f, 1, 1);
        vertex(vc, last, 0.5f, 0.5f, 1, 0);
        vertex(vc, last, -0.5f, 0.5f, 0, 0);
        pose.popPose();
        // Called after popPose so the base renderer draws in the entity's own frame.
        super.render(glob, yaw, partialTick, pose, buffers, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v) {
        // 0xF000F0 packs the highest block and sky light, which together with the emissive render
        // type keeps the quad full bright.
        vc.addVertex(pose, x, y, 0)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

    @Override
    public ResourceLocation getTextureLocation(IchorGlobEntity glob) {
        return TEXTURE;
    }
}
