package com.pelnovex.binding.servant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.servant.EyelingEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the Eyeling scaled and shadowed by its presence, skipping it
 * entirely while its presence is zero. It has a glow layer, plus a
 * second glow pass while it's alarmed.
 */
public class EyelingRenderer extends MobRenderer<EyelingEntity, EyelingModel> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/eyeling.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/eyeling_glow.png"));

    /** Height the model is scaled around, so it shrinks toward its
     * middle rather than its feet. */
    private static final float MIDDLE = 0.25f;
    /** The model's full drawn size. */
    private static final float SIZE = 0.65f;

    public EyelingRenderer(EntityRendererProvider.Context context) {
        // The 0.15 base shadow is scaled by presence in getShadowRadius.
        super(context, new EyelingModel(context.bakeLayer(EyelingModel.LAYER)), 0.15f);
        addLayer(new EyesLayer<EyelingEntity, EyelingModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
        // second glow pass, drawn only while alarmed
        addLayer(new EyesLayer<EyelingEntity, EyelingModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }

            @Override
            public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                               EyelingEntity entity, float swing, float swingAmount,
                               float partialTicks, float tick, float yaw, float pitch) {
                if (entity.alarmed()) {
                    super.render(pose, buffers, packedLight, entity, swing, swingAmount,
                            partialTicks, tick, yaw, pitch);
                }
            }
        });
    }

    @Override
    public void render(EyelingEntity entity, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // This also skips both glow layers. The shadow is drawn elsewhere and falls to zero
        // through getShadowRadius.
        if (entity.presence(partialTicks) <= 0f) return;
        super.render(entity, yaw, partialTicks, pose, buffers, packedLight);
    }

    @Override
    protected void scale(EyelingEntity entity, PoseStack pose, float partialTicks) {
        // For example, presence 0.5 gives a scale of 0.65 × 0.5 = 0.325.
        float s = SIZE * entity.presence(partialTicks);
        // Translating out, scaling and translating back makes height MIDDLE the fixed point of the
        // scale.
        pose.translate(0f, -MIDDLE, 0f);
        pose.scale(s, s, s);
        pose.translate(0f, MIDDLE, 0f);
    }

    @Override
    protected float getShadowRadius(EyelingEntity entity) {
        // the shadow shrinks with presence
        return super.getShadowRadius(entity) * entity.presence(1f);
    }

    @Override
    public ResourceLocation getTextureLocation(EyelingEntity entity) {
        return SKIN;
    }
}
