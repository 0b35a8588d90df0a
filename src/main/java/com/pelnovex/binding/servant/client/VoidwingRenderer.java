package com.pelnovex.binding.servant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.servant.VoidwingEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the Voidwing with a glow layer, pitched and banked in flight.
 */
public class VoidwingRenderer extends MobRenderer<VoidwingEntity, VoidwingModel> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/voidwing.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/voidwing_glow.png"));

    /** height of the point the pitch and bank turn around */
    private static final float SEAT_Y = 1.375f;
    /** forward offset of the point the pitch and bank turn around */
    private static final float SEAT_Z = 0.094f;

    public VoidwingRenderer(EntityRendererProvider.Context context) {
        // A 0.9 base shadow radius.
        super(context, new VoidwingModel(context.bakeLayer(VoidwingModel.LAYER)), 0.9f);
        addLayer(new EyesLayer<VoidwingEntity, VoidwingModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    protected void setupRotations(VoidwingEntity voidwing, PoseStack pose, float ageInTicks,
                                  float bodyRot, float partialTicks, float scale) {
        // super applies the body yaw first, so pitch and bank act in the wing's own facing.
        super.setupRotations(voidwing, pose, ageInTicks, bodyRot, partialTicks, scale);
        float dive = voidwing.getViewXRot(partialTicks);
        float bank = voidwing.bank(partialTicks);
        // Level flight skips the extra transforms.
        if (dive == 0f && bank == 0f) return;

        // Moving to the seat, rotating and moving back by the same amounts makes the seat the
        // pivot. Otherwise the model would swing around its feet.
        pose.translate(0f, SEAT_Y, SEAT_Z);
        // pitch first, then roll by the bank, both around the seat
        pose.mulPose(Axis.XP.rotationDegrees(-dive));
        pose.mulPose(Axis.ZP.rotationDegrees(bank));
        pose.translate(0f, -SEAT_Y, -SEAT_Z);
    }

    @Override
    public ResourceLocation getTextureLocation(VoidwingEntity voidwing) {
        return SKIN;
    }
}
