package com.pelnovex.binding.outer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.client.TentacleMesh;
import com.pelnovex.binding.outer.YoungEntity;
import com.pelnovex.binding.outer.YoungMotion;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the broodtree with {@link YoungModel}, a glowing eyes layer and its tentacles.
 */
public class YoungRenderer extends MobRenderer<YoungEntity, YoungModel> {

    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/broodtree.png");

    /** Full-bright glow overlay for the body. */
    private static final RenderType GLOW = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/broodtree_glow.png"));

    /** The tentacle skin and its glow twin. */
    static final ResourceLocation TENTACLE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/broodtree_tentacle.png");
    static final ResourceLocation TENTACLE_GLOW = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/broodtree_tentacle_glow.png");

    /** How far, in blocks, the body sinks into the ground when fully sunk. */
    private static final float DEPTH = 4.6F;

    public YoungRenderer(EntityRendererProvider.Context context) {
        // 1.4 is the full shadow radius. getShadowRadius scales it down as the body sinks.
        super(context, new YoungModel(context.bakeLayer(YoungModel.LAYER)), 1.4F);
        addLayer(new EyesLayer<YoungEntity, YoungModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
        addLayer(new TentacleLayer(this));
    }

    /** How far the body is sunk into the ground, 0 to 1. */
    private static float sunk(YoungEntity young, float partialTick) {
        // Sinking starts at deathTime 10 and is complete at deathTime 60. Squaring gives a slow
        // start: at deathTime 35, t = 0.5, sunk = 0.25, and the body drops about 1.15 blocks.
        if (young.deathTime > 0) {
            // Starts sinking half a second into death and eases in over the next 50 ticks.
            float t = Mth.clamp((young.deathTime + partialTick - 10.0F) / 50.0F, 0.0F, 1.0F);
            return t * t;
        }
        // Rising out of the ground.
        return young.action() == 1 ? 1.0F - YoungMotion.risen(young.actionTime(partialTick)) : 0.0F;
    }

    @Override
    protected void setupRotations(YoungEntity young, PoseStack pose, float bob, float bodyYaw, float partialTick,
            float scale) {
        float sunk = sunk(young, partialTick);
        if (sunk > 0.0F) {
            // The drop is along Y, so it is unaffected by the yaw rotation that follows. Super is
            // not called, so this yaw is the only rotation applied here.
            pose.translate(0.0F, -sunk * DEPTH, 0.0F);
        }
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
    }

    /** The shadow shrinks as the body sinks. */
    @Override
    protected float getShadowRadius(YoungEntity young) {
        // Uses partial tick 0. A fully sunk body casts no shadow.
        return super.getShadowRadius(young) * (1.0F - sunk(young, 0.0F));
    }

    @Override
    public ResourceLocation getTextureLocation(YoungEntity young) {
        return SKIN;
    }

    /**
     * Draws the ropes hanging from the trunk and the two strands rooted on the trunk's flanks: the right one reaches
     * for the grip point, the left one hangs and sways. Each tube is drawn once with the skin and, while alive, once
     * more slightly swollen with the glow texture.
     */
    private static final class TentacleLayer extends RenderLayer<YoungEntity, YoungModel> {

        // Strand roots on the trunk and the left strand's resting tip, in model pixels.
        private static final Vector3f RIGHT_ROOT = new Vector3f(-5.5F, -8.0F, -0.5F);
        /**
         * Divided by 16 before use, since the part transforms work in blocks.
         */
        private static final Vector3f LEFT_ROOT = new Vector3f(5.5F, -9.0F, 0.5F);
        private static final Vector3f LEFT_REST = new Vector3f(14.0F, 9.0F, -3.0F);

        TentacleLayer(RenderLayerParent<YoungEntity, YoungModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, YoungEntity young, float limbSwing,
                float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            YoungModel model = getParentModel();
            // Carries the hurt and death tint onto the skin pass. The glow pass uses NO_OVERLAY
            // instead.
            int overlay = LivingEntityRenderer.getOverlayCoords(young, 0.0F);
            float flare = YoungModel.flare(young, partialTick);
            List<YoungShape.Strand> ropes = YoungShape.ropes(ageInTicks, flare);

            // The ropes are drawn in the trunk's frame.
            pose.pushPose();
            // Body then trunk, the same order as the part hierarchy. Reversing it would place the
            // ropes wrongly.
            model.body().translateAndRotate(pose);
            model.trunk().translateAndRotate(pose);
            PoseStack.Pose trunk = pose.last();
            VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(YoungRenderer.TENTACLE));
            for (YoungShape.Strand s : ropes) {
                TentacleMesh.tube(trunk, skin, s.points(), s.radii(), 8, -1, light, overlay, 0.0F, 1.0F);
            }
            // Repeats the walk from an identity stack, so the strand roots come out in the frame
            // that pose returns to after popPose. That is the frame the strands are drawn in.
            PoseStack local = new PoseStack(); // the same walk from identity gives the roots in the outer frame
            model.body().translateAndRotate(local);
            model.trunk().translateAndRotate(local);
            Vector3f right = local.last().pose().transformPosition(new Vector3f(RIGHT_ROOT).div(16.0F));
            Vector3f left = local.last().pose().transformPosition(new Vector3f(LEFT_ROOT).div(16.0F));
            pose.popPose();

            int action = young.action();
            float t = young.actionTime(partialTick);
            // Grip is in model pixels, hence the divide by 16 below.
            Vec3 grip = YoungMotion.grip(action, t, young.isHolding(), young.aim(), ageInTicks);
            // Taut while reaching or holding, slack otherwise.
            float gripped = (action == 4 && t > 8.0F && t < 28.0F) ? 0.85F
                    : (young.isHolding() ? 0.6F : 0.0F);
            YoungShape.Strand seizer = YoungShape.hanging(right, new Vector3f(-1.0F, 0.0F, 0.0F),
                    new Vector3f((float) grip.x, (float) grip.y, (float) grip.z).div(16.0F), gripped, ageInTicks,
                    0.0F);

            // The resting tip wanders up to 2, 1.5 and 2.5 pixels on three unrelated frequencies,
            // so its sway does not visibly repeat.
            Vector3f leftTip = new Vector3f(LEFT_REST).add(Mth.sin(ageInTicks * 0.045F) * 2.0F,
                    Mth.sin(ageInTicks * 0.06F) * 1.5F, Mth.cos(ageInTicks * 0.037F) * 2.5F).div(16.0F);
            YoungShape.Strand hanger = YoungShape.hanging(left, new Vector3f(1.0F, 0.0F, 0.0F), leftTip, 0.0F,
                    ageInTicks, 2.0F);

            // The two strands are drawn in the outer frame.
            PoseStack.Pose here = pose.last();
            skin = buffers.getBuffer(RenderType.entityCutoutNoCull(YoungRenderer.TENTACLE));
            TentacleMesh.tube(here, skin, seizer.points(), seizer.radii(), 8, -1, light, overlay, 0.0F, 1.0F);
            TentacleMesh.tube(here, skin, hanger.points(), hanger.radii(), 8, -1, light, overlay, 0.0F, 1.0F);
            // Dead bodies keep only the skin pass and lose their glow.
            if (young.deathTime > 0) {
                return;
            }

            // Glow pass over the same tubes.
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(YoungRenderer.TENTACLE_GLOW));
            // The trunk frame was discarded by popPose and has to be rebuilt the same way for the
            // glow ropes to overlay the skin ropes.
            pose.pushPose();
            model.body().translateAndRotate(pose);
            model.trunk().translateAndRotate(pose);
            for (YoungShape.Strand s : ropes) {
                TentacleMesh.tube(pose.last(), glow, s.points(), swell(s.radii()), 8, -1, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, 0.0F, 1.0F);
            }
            pose.popPose();
            glow = buffers.getBuffer(RenderType.eyes(YoungRenderer.TENTACLE_GLOW));
            TentacleMesh.tube(here, glow, seizer.points(), swell(seizer.radii()), 8, -1, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, 0.0F, 1.0F);
            TentacleMesh.tube(here, glow, hanger.points(), swell(hanger.radii()), 8, -1, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, 0.0F, 1.0F);
        }

        /** Radii grown by 1.5% so the glow shell sits just outside the skin instead of z-fighting with it. */
        private static float[] swell(float[] radii) {
            // Cloned so the strand's own radii, still used by the skin pass, are left unchanged. A
            // radius of 0.1 becomes 0.1015.
            float[] out = radii.clone();
            for (int i = 0; i < out.length; i++) {
                out[i] *= 1.015F;
            }
            return out;
        }

    }
}
