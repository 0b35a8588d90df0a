package com.pelnovex.binding.unwoken.great.dreamherd.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the Dreamherd with its skin, plus a glowing bell layer whose
 * brightness follows the current action.
 */
public class DreamherdRenderer extends MobRenderer<DreamherdEntity, DreamherdModel> {

    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/dreamherd/dreamherd.png");

    /** Emissive render type over the glow texture. */
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/dreamherd/dreamherd_glow.png"));

    public DreamherdRenderer(EntityRendererProvider.Context context) {
        super(context, new DreamherdModel(context.bakeLayer(DreamherdModel.LAYER)), 1.1f);
        this.addLayer(new Bells(this));
    }

    @Override
    public ResourceLocation getTextureLocation(DreamherdEntity entity) {
        return SKIN;
    }

    @Override
    public void render(
            DreamherdEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight) {
        // Must run first: crookEnd reads the pose the model was just set up in during this call.
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);

        // Where the hook line leaves the crook this frame, taken from the pose
        // the model was just rendered in.
        if (entity.hookOut()) {
            Vec3 crook = this.getModel().crookEnd();
            // Model space is Y-down and X-flipped: negate X and flip Y about
            // the model's origin height.
            Vector3f off = new Vector3f((float) -crook.x, (float) (1.501 - crook.y), (float) crook.z);
            // Apply the same spin the body was rendered with.
            off.rotateY(-DreamherdModel.spinOf(entity.action(), entity.actionTime(partialTick)));
            // And the body yaw the model just rendered with.
            off.rotateY((180.0f - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot)) * Mth.DEG_TO_RAD);
            // The offset is in model units, so it scales with the entity before being added to its
            // interpolated position.
            float scale = entity.getScale();
            entity.setRenderedTip(
                    entity.getPosition(partialTick).add(off.x * scale, off.y * scale, off.z * scale),
                    entity.tickCount + partialTick);
        }
    }

    @Override
    protected void setupRotations(DreamherdEntity entity, PoseStack pose, float bob, float yBodyRot,
            float partialTick, float scale) {
        // Death frames keep the action spin below.
        if (entity.deathTime > 0) {
            // Skip the vanilla death roll; keep only the body yaw.
            pose.mulPose(Axis.YP.rotationDegrees(180.0f - yBodyRot));
        } else {
            super.setupRotations(entity, pose, bob, yBodyRot, partialTick, scale);
        }
        // Spin about the vertical axis for the current action. Model space is
        // mirrored relative to this pose frame, so the yaw flips sign here.
        float barrel = DreamherdModel.spinOf(entity.action(), entity.actionTime(partialTick));
        // Skips the extra matrix multiply when there is no spin.
        if (barrel != 0.0f) {
            pose.mulPose(Axis.YP.rotation(-barrel));
        }
    }

    /** Current bell-glow strength, clamped to [0, 1]. */
    public static float bellGlow(DreamherdEntity entity, float partialTick, float ageInTicks) {
        // Idle breathing between 0.18 and 0.26.
        float glow = 0.22f + 0.04f * Mth.sin(ageInTicks * 0.07f);
        float action = entity.actionTime(partialTick);
        switch (entity.action()) {
            case 2 -> {
                // One pulse per 40-tick loop once the first 24 ticks have passed.
                float u = Math.max(0.0f, action - 24.0f);
                float pulse = (u % 40.0f) / 40.0f;
                float peak = 0.55f;
                // The peak falls 22 ticks into each loop (0.55 * 40). There glow reaches 0.5 +
                // 0.45 + 0.1 = 1.05.
                glow = 0.5f + 0.45f * (float) Math.exp(-(pulse - peak) * (pulse - peak) * 40.0f)
                        + Math.min(1.0f, action / 24.0f) * 0.1f;
            }
            // Rises from 0.35 to 0.85 over the first 20 ticks.
            case 3 -> glow = 0.35f + 0.5f * Math.min(1.0f, action / 20.0f);
            case 8 -> glow = 0.6f;
            default -> {
                if (entity.dreaming()) {
                    glow = 0.5f + 0.15f * Mth.sin(ageInTicks * 0.1f);
                }
            }
        }
        // Needed because action 2 can reach 1.05.
        return Mth.clamp(glow, 0.0f, 1.0f);
    }

    /** Draws the model again in the glow render type at full brightness,
        tinted grey by the bell-glow strength. */
    private static final class Bells extends RenderLayer<DreamherdEntity, DreamherdModel> {

        Bells(RenderLayerParent<DreamherdEntity, DreamherdModel> parent) {
            super(parent);
        }

        @Override
        public void render(
                PoseStack pose,
                MultiBufferSource buffers,
                int packedLight,
                DreamherdEntity entity,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch) {
            if (entity.isInvisible()) return;
            float glow = bellGlow(entity, partialTick, ageInTicks);
            float alpha = Glow.pack() ? Glow.forPack(glow) : glow;
            // Clamped again because Glow.forPack's output is not bound by bellGlow's clamp. A glow
            // of 0.5 gives grey 127.
            int light = (int) (Mth.clamp(alpha, 0.0f, 1.0f) * 255.0f);
            this.getParentModel()
                    .renderToBuffer(
                            pose,
                            buffers.getBuffer(GLOW),
                            LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY,
                            FastColor.ARGB32.color(255, light, light, light));
        }
    }
}
