package com.pelnovex.binding.corpsepower.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.corpsepower.KeptMomentEntity;
import com.pelnovex.binding.endoftimes.kin.VoidkinEntities;
import com.pelnovex.binding.endoftimes.kin.client.PendulumModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/** A kept moment, drawn as a pale, translucent Voidkin pendulum. */
public class KeptMomentRenderer extends EntityRenderer<KeptMomentEntity> {

    /** The Voidkin's own echo texture. */
    private static final ResourceLocation GLASS =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/pendulum_echo.png");
    /** The tallest the echo is drawn; taller pendulums are scaled down to fit. */
    private static final float WORN_HEIGHT = 2.6f;

    private final PendulumModel model;

    public KeptMomentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new PendulumModel(ctx.bakeLayer(PendulumModel.LAYER));
        this.shadowRadius = 0f;
    }

    @Override
    public void render(KeptMomentEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        pose.pushPose();

        // Scale the pendulum down to at most WORN_HEIGHT blocks.
        float h = VoidkinEntities.PENDULUM.get().getHeight();
        // A 3.9-block pendulum is drawn at 2.6 / 3.9, about 0.667; shorter ones keep scale 1.
        float scale = h > WORN_HEIGHT ? WORN_HEIGHT / h : 1f;

        // Face the entity's way and flip into model space.
        pose.mulPose(Axis.YP.rotationDegrees(180f - entity.getYRot()));
        // Negative x and y flip into the model's inverted coordinate space; z keeps its sign.
        pose.scale(-scale, -scale, scale);
        // Feet to the floor: the model stands 1.5 blocks in its own units.
        pose.translate(0f, -1.501f, 0f);

        // The argument depends only on the entity id, so it stays the same from frame to frame for
        // one entity.
        model.poseEcho(entity.getId() * 13f);

        // Barely-there glass, breathing slow.
        float breathe = 0.5f + 0.5f * Mth.sin((entity.tickCount + partialTick) * 0.08f);
        // breathe swings between 0 and 1, so alpha runs from about 147 to 173; one cycle is about
        // 78 ticks.
        int alpha = (int) (255f * (0.58f + 0.10f * breathe));
        int tint = FastColor.ARGB32.color(alpha, 220, 222, 255);

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(GLASS));
        model.renderToBuffer(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY, tint);

        pose.popPose();
        // Called after popPose so the base renderer works in the unscaled, unrotated pose.
        super.render(entity, entityYaw, partialTick, pose, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(KeptMomentEntity entity) {
        return GLASS;
    }
}
