package com.pelnovex.binding.unwoken.great.sleepless.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessPin;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the pin the Sleepless drives through a victim: the {@link SleeplessModel#PIN_LAYER} needle,
 * standing at the pin's place, turned to its yaw and leaning by its pitch (the pin stands askew).
 */
public class PinRenderer extends EntityRenderer<SleeplessPin> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/sleepless/pin.png");

    private final ModelPart pin;

    public PinRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.pin = context.bakeLayer(SleeplessModel.PIN_LAYER).getChild("pin");
    }

    @Override
    public void render(SleeplessPin entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(entity.getXRot()));
        // Model space is Y-down: flip upright onto the entity's feet.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        pin.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(SleeplessPin entity) {
        return TEXTURE;
    }
}
