/*
 * Draws the echo by hand instead of through the mob pipeline. render pushes the pose stack, turns
 * to the heading, flips into model space, poses the shared pendulum model and tints it from the
 * echo's brightness. It then draws one translucent pass and pops the stack before the base class
 * runs.
 */
package com.pelnovex.binding.endoftimes.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.endoftimes.kin.PendulumEchoEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

/**
 * The echo: the pendulum's own model, posed as an echo and drawn translucent with no shadow.
 */
public class PendulumEchoRenderer extends EntityRenderer<PendulumEchoEntity> {
    private static final ResourceLocation GLASS = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/pendulum_echo.png");

    private final PendulumModel model;

    public PendulumEchoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new PendulumModel(context.bakeLayer(PendulumModel.LAYER));
        this.shadowRadius = 0F;
    }

    @Override
    public void render(PendulumEchoEntity echo, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int light) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180F - echo.getYRot()));
        // This is the same flip and 1.501 drop a mob renderer applies, so the baked model, built
        // with y pointing down, stands on the ground at the entity.
        pose.scale(-1F, -1F, 1F);
        pose.translate(0F, -1.501F, 0F);

        // The entity id times 13 seeds the pose, so echoes with different ids do not move in step.
        model.poseEcho(echo.getId() * 13F);

        // The fade is in the colour, not the texture: a brighter echo is more opaque and whiter.
        float fade = echo.bright();
        // With fade 0 the colour is alpha 158 with red and green 215 under full blue, a bluish
        // see-through glass; with fade 1 it is opaque white at 255.
        int alpha = (int) (255F * (0.62F + 0.38F * fade));
        int grey = (int) (215F + 40F * fade);
        int argb = FastColor.ARGB32.color(alpha, grey, grey, 255);

        // Translucent, lit as the entity is.
        model.renderToBuffer(pose, buffer.getBuffer(RenderType.entityTranslucent(GLASS)), light, OverlayTexture.NO_OVERLAY, argb);

        pose.popPose();
        // This runs after popPose, so the base renderer, which draws any name tag, works in the
        // untransformed stack.
        super.render(echo, yaw, partialTicks, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PendulumEchoEntity echo) {
        return GLASS;
    }
}
