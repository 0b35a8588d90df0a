package com.pelnovex.binding.unwoken.great.carillon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.unwoken.great.carillon.FallenBell;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a bell the Carillon has thrown, with {@link FallenBellModel}: small as it flies up and full
 * size from then on, tumbling while it is in the air, shivering when struck, and bursting in two
 * when it breaks.
 */
public class FallenBellRenderer extends EntityRenderer<FallenBell> {
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/carillon/carillon_bell.png");

    private final FallenBellModel model;

    public FallenBellRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new FallenBellModel(context.bakeLayer(FallenBellModel.LAYER));
        this.shadowRadius = 0.8F;
    }

    @Override
    public void render(FallenBell bell, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        float size = bell.size(partialTick);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.lerp(partialTick, bell.yRotO, bell.getYRot())));
        if (!bell.landed() && bell.phase() != FallenBell.BREAKING) {
            // A slow tumble in the air, about its middle.
            float t = bell.phaseTime(partialTick);
            pose.translate(0.0F, 0.95F * size, 0.0F);
            pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(t * 0.3F) * 25.0F));
            pose.translate(0.0F, -0.95F * size, 0.0F);
        }
        pose.scale(size, size, size);
        // Model space is Y-down, like a mob's: flip it upright onto the entity's feet.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        float age = bell.tickCount + partialTick;
        model.setupAnim(bell, 0.0F, 0.0F, age, 0.0F, 0.0F);
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN)), light,
                OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
        super.render(bell, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(FallenBell bell) {
        return SKIN;
    }
}
