/*
 * Renders the broodling mob in three passes. The base model is drawn with its skin, then the same
 * model is drawn again at full brightness with a glow texture, then tentacle tubes are built from
 * splines. The tentacle layer works out five crown stems from the attack progress, whether the mob
 * is airborne and its age. It samples each stem with a Catmull-Rom spline, resamples a radius
 * taper to the same count and draws the stems in the knot's frame. Two hanging veins follow in the
 * body's frame. Both glow passes stop once the death animation starts and switch tint while the
 * entity serves.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.TentacleMesh;
import com.pelnovex.binding.oldone.mother.BroodlingEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Brood renderer. A brood that serves tints its glow. */
public class BroodlingRenderer extends MobRenderer<BroodlingEntity, BroodlingModel> {
    static final ResourceLocation SKIN = MotherRenderer.tex("broodling");
    static final ResourceLocation SKIN_GLOW = MotherRenderer.tex("broodling_glow");
    static final ResourceLocation TENTACLE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/broodtree_tentacle.png");
    static final ResourceLocation TENTACLE_GLOW = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/broodtree_tentacle_glow.png");

    /**
     * Opaque white ARGB, so the glow texture keeps its own colours when it is not serving.
     */
    static final int WILD = 0xFFFFFFFF;
    static final int SERVING = 0xFFFFB050;

    public BroodlingRenderer(EntityRendererProvider.Context ctx) {
        // The third argument is the shadow radius; the model is baked from the layer that the
        // client setup registers.
        super(ctx, new BroodlingModel(ctx.bakeLayer(BroodlingModel.LAYER)), 0.35f);
        // Layers run in the order they are added, so the body glow is drawn before the tentacles.
        addLayer(new GlowLayer(this));
        addLayer(new TentacleLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(BroodlingEntity entity) {
        return SKIN;
    }

    /** Five tentacles from the knot plus two veins hanging from the body, with a glow shell over the crown. */
    private static final class TentacleLayer extends RenderLayer<BroodlingEntity, BroodlingModel> {
        TentacleLayer(RenderLayerParent<BroodlingEntity, BroodlingModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, BroodlingEntity entity,
                           float limb, float limbSwing, float partial, float ageInTicks, float headYaw, float headPitch) {
            BroodlingModel model = getParentModel();
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0);
            float bite = entity.getAttackAnim(partial); // 0..1 during an attack
            // Only 0 or 1, so a leap shifts the stems by a fixed amount rather than easing in.
            float leap = entity.onGround() ? 0 : 1;

            // The crown: five stems from the knot, pulled back on a bite and forward on a leap.
            List<List<Vector3f>> crown = new ArrayList<>(5);
            List<float[]> crownRadii = new ArrayList<>(5);
            for (int i = 0; i < 5; i++) {
                // Five stems, 72 degrees apart, with the whole ring turned by 0.4 rad.
                float a = i * Mth.TWO_PI / 5 + 0.4f;
                float ca = Mth.cos(a);
                float sa = Mth.sin(a);
                float sway = 0.05f * Mth.sin(ageInTicks * 0.19f + i * 1.7f);
                float sway2 = 0.08f * Mth.sin(ageInTicks * 0.23f + i * 2.3f + 1f);
                // (i*7)%3 gives 0,1,2,0,1 for i=0..4, so reach is 1, 1.125, 1.25, 1, 1.125 and
                // neighbouring stems differ in length.
                float reach = 1f + 0.25f * ((i * 7) % 3) / 2f;
                // A full bite on the ground gives -0.16 and a leap with no bite gives 0.12. The
                // four control points take 0, 0.3, 0.7 and 1 of this, so the tip moves most.
                float fwd = -0.16f * bite + 0.12f * leap;
                List<Vector3f> ctl = List.of(
                        new Vector3f(ca * 0.07f, -0.24f, sa * 0.07f),
                        new Vector3f(ca * 0.12f, -0.36f * reach, sa * 0.12f + fwd * 0.3f),
                        new Vector3f(ca * 0.22f * reach + sway, -0.46f * reach, sa * 0.22f * reach + sway + fwd * 0.7f),
                        new Vector3f(ca * 0.34f * reach + sway2, -0.43f * reach + 0.06f, sa * 0.34f * reach + sway2 + fwd));
                crown.add(spline(ctl));
                // Four control points make 3 segments of 4 samples plus the end point, which is 13
                // positions, and the taper is resampled to 13 radii to match.
                crownRadii.add(radii(new float[]{0.055f, 0.045f, 0.03f, 0.012f}, crown.get(i).size()));
            }

            pose.pushPose();
            model.body().translateAndRotate(pose);
            // The body transform is applied first so that the knot's local pose is taken relative
            // to the body.
            model.knot().translateAndRotate(pose); // the crown follows the knot

            PoseStack.Pose knot = pose.last();
            // No-cull keeps the far side of each tube visible through gaps.
            VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(TENTACLE));
            for (int i = 0; i < 5; i++) {
                TentacleMesh.tube(knot, skin, crown.get(i), crownRadii.get(i), 6, 0xFFFFFFFF,
                        light, overlay, 0, 1);
            }
            pose.popPose();

            // The two veins: hang from the body and swing, more so in the air.
            pose.pushPose();
            model.body().translateAndRotate(pose);
            PoseStack.Pose body = pose.last();
            List<List<Vector3f>> hang = new ArrayList<>(2);
            for (int s = 0; s < 2; s++) {
                // Mirrors the vein to the left (-1) or right (+1) side of the body.
                float sg = s == 0 ? -1 : 1;
                float swing = 0.05f * Mth.sin(ageInTicks * 0.15f + s * 2f) + 0.1f * leap;
                hang.add(spline(List.of(
                        new Vector3f(sg * 0.18f, -0.06f, 0),
                        new Vector3f(sg * 0.26f, 0.02f, 0.02f + swing * 0.5f),
                        new Vector3f(sg * 0.3f, 0.14f, 0.05f + swing),
                        new Vector3f(sg * 0.29f, 0.24f, 0.08f + swing * 1.5f))));
            }
            // Every vein has the same four control points, so the sample count from the first vein
            // fits both.
            float[] hangRadii = radii(new float[]{0.045f, 0.035f, 0.022f, 0.01f}, hang.get(0).size());
            for (List<Vector3f> h : hang) {
                TentacleMesh.tube(body, skin, h, hangRadii, 6, 0xFFFFFFFF, light, overlay, 0, 1);
            }
            pose.popPose();

            // Glow shell over the crown, tinted while serving.
            if (entity.deathTime > 0) return; // no glow while dying
            int tint = entity.serves() ? SERVING : WILD;
            // The eyes render type draws unlit, and 0xF000F0 is the packed full-bright light
            // value.
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(TENTACLE_GLOW));
            pose.pushPose();
            model.body().translateAndRotate(pose);
            // The earlier pops discarded this transform, so it is rebuilt to put the shell on the
            // same crown.
            model.knot().translateAndRotate(pose);
            for (int i = 0; i < 5; i++) {
                // The radii are 2 percent larger so the shell encloses the skin tubes it covers.
                TentacleMesh.tube(pose.last(), glow, crown.get(i), swell(crownRadii.get(i)),
                        6, tint, 0xF000F0, OverlayTexture.NO_OVERLAY, 0, 1);
            }
            pose.popPose();
        }

        /** Catmull-Rom through the control points; endpoints clamped. */
        private static List<Vector3f> spline(List<Vector3f> pts) {
            List<Vector3f> out = new ArrayList<>();
            int n = pts.size();
            // Clamping the outer neighbours repeats the first and last points, so the curve still
            // begins at the first point and ends at the last.
            for (int j = 0; j < n - 1; j++) {
                Vector3f p0 = pts.get(Math.max(0, j - 1));
                Vector3f p1 = pts.get(j);
                Vector3f p2 = pts.get(j + 1);
                Vector3f p3 = pts.get(Math.min(n - 1, j + 2));
                int samples = 4;
                for (int k = 0; k < samples; k++) {
                    // t takes 0, 0.25, 0.5 and 0.75; t=1 is left out because it equals the next
                    // segment's t=0, and the final point is added after the loop.
                    float t = k / (float) samples;
                    float t2 = t * t;
                    float t3 = t2 * t;
                    out.add(new Vector3f(
                            catmull(p0.x, p1.x, p2.x, p3.x, t, t2, t3),
                            catmull(p0.y, p1.y, p2.y, p3.y, t, t2, t3),
                            catmull(p0.z, p1.z, p2.z, p3.z, t, t2, t3)));
                }
            }
            out.add(new Vector3f(pts.get(n - 1)));
            return out;
        }

        private static float catmull(float p0, float p1, float p2, float p3, float t, float t2, float t3) {
            // At t=0 this reduces to p1 and at t=1 to p2, so the curve passes through every
            // control point.
            return 0.5f * ((2f * p1) + (p2 - p0) * t
                    + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2
                    + (3f * p1 - p0 - 3f * p2 + p3) * t3);
        }

        /** Resample the control-polygon radius steps onto the spline's sample count, tapering. */
        private static float[] radii(float[] atControls, int n) {
            float[] out = new float[n];
            for (int i = 0; i < n; i++) {
                // This maps sample i onto the control range [0, length-1]. With 13 samples and 4
                // controls, i=6 gives u=1.5, k=1 and halfway between 0.045 and 0.03, which is
                // 0.0375. n must be above 1 and there must be at least two controls.
                float u = i / (float) (n - 1) * (atControls.length - 1);
                // Clamping to length-2 lets the last sample use k+1 with a fraction of 1 instead
                // of reading past the array.
                int k = Math.min(atControls.length - 2, Mth.floor(u));
                out[i] = Mth.lerp(u - k, atControls[k], atControls[k + 1]);
            }
            return out;
        }

        /** The glow shell's radii: the stems swell a touch. */
        private static float[] swell(float[] radii) {
            // Cloned so the stems' own radius arrays are left unchanged.
            float[] out = radii.clone();
            for (int i = 0; i < out.length; i++) out[i] *= 1.02f;
            return out;
        }
    }

    /**
     * Draws the parent model again with the glow skin at full brightness, tinted by whether the
     * entity serves.
     */
    private static final class GlowLayer extends RenderLayer<BroodlingEntity, BroodlingModel> {
        GlowLayer(RenderLayerParent<BroodlingEntity, BroodlingModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, BroodlingEntity entity,
                           float limb, float swing, float partial, float ageInTicks, float headYaw, float headPitch) {
            if (entity.deathTime > 0) return; // no glow while dying
            VertexConsumer vc = buffers.getBuffer(RenderType.eyes(SKIN_GLOW));
            getParentModel().renderToBuffer(pose, vc, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    entity.serves() ? SERVING : WILD);
        }
    }
}
