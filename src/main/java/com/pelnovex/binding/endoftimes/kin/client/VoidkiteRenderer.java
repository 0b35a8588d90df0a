/*
 * Renders the kite as a mob with its baked model, a 0.6 shadow and a glow pass. It extends the mob
 * rotations with pitch, bank and a roll during action 5, all turned about a point PIVOT above the
 * feet.
 */
package com.pelnovex.binding.endoftimes.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.endoftimes.kin.VoidkiteEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class VoidkiteRenderer extends MobRenderer<VoidkiteEntity, VoidkiteModel> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/voidkite.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/voidkite_glow.png"));

    /** The height the tilts turn about, so that the body pivots about its middle rather than its base. */
    private static final float PIVOT = 0.30F;

    public VoidkiteRenderer(EntityRendererProvider.Context context) {
        super(context, new VoidkiteModel(context.bakeLayer(VoidkiteModel.LAYER)), 0.6F);

        this.addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    protected void setupRotations(VoidkiteEntity kite, PoseStack pose, float bob, float yRot, float partialTicks, float scale) {
        // The base yaw comes first, so the pitch and bank below turn in the kite's own heading
        // frame.
        super.setupRotations(kite, pose, bob, yRot, partialTicks, scale);
        pose.translate(0F, PIVOT, 0F);

        // Pitch and bank, interpolated between ticks.
        pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTicks, kite.tiltO, kite.tilt)));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTicks, kite.bankO, kite.bank)));

        // During action 5 the whole model rolls, 45 degrees per tick of the action.
        if (kite.action() == 5) {
            // Four ticks into the action this is 180 degrees, and at eight it is a full turn.
            pose.mulPose(Axis.ZP.rotationDegrees(kite.actionTime(partialTicks) * 45F));
        }

        // Undoing the lift keeps later transforms at the original origin, so only the rotations
        // move about the pivot.
        pose.translate(0F, -PIVOT, 0F);
    }

    @Override
    public ResourceLocation getTextureLocation(VoidkiteEntity kite) {
        return SKIN;
    }
}
