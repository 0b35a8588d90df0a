/*
 * Draws the skinless creature with the model built from SkinlessModel.LAYER, a base texture, and a
 * glow layer drawn with the eyes render type. While the entity is dying, it replaces the inherited
 * body rotation with its own fall forward.
 */
package com.pelnovex.binding.viscera.horrors.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.horrors.SkinlessEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class SkinlessRenderer extends MobRenderer<SkinlessEntity, SkinlessModel> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/skinless.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/skinless_glow.png"));

    public SkinlessRenderer(EntityRendererProvider.Context context) {
        // The final argument is the shadow radius.
        super(context, new SkinlessModel(context.bakeLayer(SkinlessModel.LAYER)), 0.4F);
        addLayer(new EyesLayer<SkinlessEntity, SkinlessModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    protected void setupRotations(SkinlessEntity skinless, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        // Until deathTime becomes positive, the inherited rotations apply unchanged.
        if (skinless.deathTime <= 0) {
            super.setupRotations(skinless, pose, bob, yBodyRot, partialTick, scale);
            return;
        }
        // Keeps the body yaw while dying but, by not calling super, drops the inherited death
        // handling in favour of the tip below.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        // deathTime + partialTick starts at 1 or more, so the root argument is never negative; the
        // square root makes the fall fast at first. The 88 degree tip is reached when deathTime +
        // partialTick hits 13.5, since 12.5 / 20 * 1.6 = 1.
        float fall = Math.min(1.0F, Mth.sqrt(((skinless.deathTime + partialTick) - 1.0F) / 20.0F * 1.6F));
        pose.mulPose(Axis.XP.rotationDegrees(fall * 88.0F));
    }

    @Override
    public ResourceLocation getTextureLocation(SkinlessEntity entity) {
        return SKIN;
    }
}
