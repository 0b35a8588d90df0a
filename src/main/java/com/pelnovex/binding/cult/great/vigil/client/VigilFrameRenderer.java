/*
 * Renders a frame entity whose model grows in as its openness rises. render reads openness and
 * draws nothing at 0.01 or below. Otherwise it scales the model's "frame" part and draws the model
 * twice: first with the lit cutout skin, then as a full-bright eyes layer whose grey tint pulses
 * over time. When Glow.pack() is true, the glow value first passes through Glow.forPack.
 */
package com.pelnovex.binding.cult.great.vigil.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.cult.great.vigil.VigilFrame;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Draws the frame as it opens, with a pulsing glow layer on top.
 */
public class VigilFrameRenderer extends EntityRenderer<VigilFrame> {

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/vigil_frame.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/vigil_frame_glow.png");

    /**
     * model is the baked root and frame is its "frame" child, the part that render rescales.
     */
    private final ModelPart model;
    private final ModelPart frame;

    public VigilFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = context.bakeLayer(VigilModel.FRAME_LAYER);
        this.frame = model.getChild("frame");
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(VigilFrame frame) {
        return SKIN;
    }

    @Override
    public boolean shouldRender(VigilFrame frame, Frustum frustum, double x, double y, double z) {
        return frustum.isVisible(frame.getBoundingBoxForCulling());
    }

    @Override
    public void render(VigilFrame entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float open = entity.openness(partialTick);
        if (open <= 0.01f) {
            return;
        }
        pose.pushPose();
        // Mirroring X and Y and shifting by 1.501 is the usual way to bring Y-down model geometry
        // onto the entity's feet.
        pose.mulPose(Axis.YP.rotationDegrees(180f - entity.getYRot()));
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);

        // the frame grows in height with openness
        frame.resetPose();
        // One renderer, and so one part, serves every frame entity, so resetPose and these scales
        // run on every call. At open 0.5 the part is half height and 0.85 wide.
        frame.yScale = open;
        // and is never drawn thinner than 0.7 of its width
        frame.xScale = 0.7f + 0.3f * open;
        model.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN)),
                light, OverlayTexture.NO_OVERLAY);

        // glow pulses gently, scaled by openness
        float t = entity.tickCount + partialTick;
        // At full openness this swings between 0.43 and 0.67, with a period of about 30 ticks (2π
        // / 0.21).
        float shine = open * (0.55f + 0.12f * Mth.sin(t * 0.21f));
        float shown = Glow.pack() ? Glow.forPack(shine) : shine;
        // The clamped value becomes one grey byte used as the tint for the glow pass. For example,
        // 0.55 gives 140.
        int c = (int) (Mth.clamp(shown, 0f, 1f) * 255f);
        // The eyes type with FULL_BRIGHT keeps the glow the same brightness whatever the world
        // light is.
        model.render(pose, buffers.getBuffer(RenderType.eyes(GLOW)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                FastColor.ARGB32.color(255, c, c, c));
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
}
