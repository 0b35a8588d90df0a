/*
 * Draws the hound with HoundModel plus a glowing overlay. The entity's unfolded and framed state
 * changes how it is placed and drawn. An unfolded value of 0 or less skips drawing entirely.
 * Values between 0 and 1 squash the model about a rear pivot and shrink the shadow proportionally.
 * While framed, the frame position and body yaw replace the interpolated ones.
 */
package com.pelnovex.binding.outer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.outer.HoundEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class HoundRenderer extends MobRenderer<HoundEntity, HoundModel> {
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/anglehound.png");
    /**
     * The eyes render type draws this second texture on top of the skin using the same model pose.
     */
    private static final RenderType GLOW = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/anglehound_glow.png"));

    /** Z offset of the pivot the fold scaling is applied about. */
    private static final float REAR = 0.5f;

    public HoundRenderer(EntityRendererProvider.Context context) {
        // 0.45 is the base shadow radius, which getShadowRadius then scales by unfolded.
        super(context, new HoundModel(context.bakeLayer(HoundModel.LAYER)), 0.45f);
        addLayer(new EyesLayer<HoundEntity, HoundModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    // A fully folded hound is not drawn at all.
    @Override
    public void render(HoundEntity hound, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (hound.unfolded() <= 0f) return;
        super.render(hound, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public Vec3 getRenderOffset(HoundEntity hound, float partialTick) {
        // When not framed, the normal interpolated entity position is used unchanged.
        if (!hound.framed()) return Vec3.ZERO;
        // While framed, draw at the frame position instead of the interpolated entity position.
        return new Vec3(hound.frameX() - Mth.lerp(partialTick, hound.xOld, hound.getX()),
                hound.frameY() - Mth.lerp(partialTick, hound.yOld, hound.getY()),
                hound.frameZ() - Mth.lerp(partialTick, hound.zOld, hound.getZ()));
    }

    @Override
    protected void setupRotations(HoundEntity hound, PoseStack pose, float bob, float bodyYaw,
                                  float partialTick, float scale) {
        // While framed, the frame body yaw is used, the same yaw HoundModel subtracts from the
        // head yaw, so body and head stay consistent.
        pose.mulPose(Axis.YP.rotationDegrees(180f - (hound.framed() ? hound.frameBodyYaw() : bodyYaw)));
    }

    @Override
    protected void scale(HoundEntity hound, PoseStack pose, float partialTick) {
        float u = hound.unfolded();
        // A fully unfolded hound gets no scaling at all.
        if (u >= 1f) return;
        // Squash the body toward the rear pivot while it unfolds.
        pose.translate(0f, 0f, REAR);
        // The scale runs from (0.08, 0.55, 0.25) at u = 0 to (1, 1, 1) at u = 1. At u = 0.5 it is
        // (0.54, 0.775, 0.625). The two translates keep the point at z = REAR fixed.
        pose.scale(0.08f + 0.92f * u, 0.55f + 0.45f * u, 0.25f + 0.75f * u);
        pose.translate(0f, 0f, -REAR);
    }

    @Override
    protected float getShadowRadius(HoundEntity hound) {
        // The shadow grows linearly with unfolding and is zero at u = 0.
        return super.getShadowRadius(hound) * hound.unfolded();
    }

    @Override
    public ResourceLocation getTextureLocation(HoundEntity hound) {
        return SKIN;
    }
}
