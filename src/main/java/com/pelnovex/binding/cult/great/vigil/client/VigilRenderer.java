package com.pelnovex.binding.cult.great.vigil.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.cult.great.vigil.VigilEntity;
import com.pelnovex.binding.cult.great.vigil.VigilMotion;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Vigil. While it crosses the Gate (and while it dies) the whole form
 * folds over a pivot, tilting up to 35° and shrinking; while it stares, a line of
 * light runs from its mask to the target's eyes.
 */
public class VigilRenderer extends MobRenderer<VigilEntity, VigilModel> {
    /**
     * The skin, glow and gaze line each have their own texture; the glow texture is drawn only
     * through EYES in the Shine layer.
     */
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/vigil/vigil.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/vigil/vigil_glow.png");
    private static final ResourceLocation BEAM = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/vigil/gaze_line.png");

    private static final RenderType EYES = RenderType.eyes(GLOW);

    /**
     * The pivots the fold turns over: the Vigil's own point, or the frame point,
     * each given as a height and a distance behind along the body's yaw.
     */
    private static final float OWN_GATE_UP = 3.6F;
    private static final float OWN_GATE_BACK = 0.55F;
    private static final float FRAME_UP = 1.5F;
    private static final float FRAME_BACK = 1.3F;

    public VigilRenderer(EntityRendererProvider.Context context) {
        super(context, new VigilModel(context.bakeLayer(VigilModel.LAYER)), 1.1F);
        addLayer(new Shine(this));
    }

    @Override
    public ResourceLocation getTextureLocation(VigilEntity entity) {
        return SKIN;
    }

    /**
     * A gaze line reaches farther than the body that draws it. Vanilla culls by the
     * entity's own box, so also render while the gaze target is in view.
     */
    @Override
    public boolean shouldRender(VigilEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        if (super.shouldRender(entity, frustum, camX, camY, camZ)) {
            return true;
        }
        Entity on = entity.gazeTarget();
        // The target's box is widened by half a block on every side, so the line stays drawn while
        // the target is just past the edge of the view.
        return on != null && frustum.isVisible(on.getBoundingBox().inflate(0.5));
    }

    @Override
    public void render(VigilEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Drawn before the fold's pushPose, so the gaze line never tilts or shrinks with the body,
        // and before the inside check, so it shows while the body is hidden.
        drawGaze(entity, partialTick, pose, buffers);

        // The body is not drawn while the Vigil is inside; the gaze still is.
        if (entity.isInside()) {
            return;
        }
        float[] fold = fold(entity, partialTick);
        pose.pushPose();
        if (fold[0] > 0.001F) {
            float yaw = Mth.lerp(partialTick, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
            // fold[1] is only ever 0 or 1 here; the 0.5 test picks the pivot.
            float up = fold[1] > 0.5F ? FRAME_UP : OWN_GATE_UP;
            float back = fold[1] > 0.5F ? FRAME_BACK : OWN_GATE_BACK;
            // The pivot lies `back` behind along the body yaw: at yaw 0 it is (0, up, -back), and
            // at yaw 90° it is (back, up, 0).
            float ax = Mth.sin(yaw) * back;
            float az = -Mth.cos(yaw) * back;
            // At full fold the scale stops at 0.02 instead of 0, so the pose never collapses to
            // zero size.
            float s = Math.max(0.02F, 1.0F - fold[0]);
            // Moved to the pivot, turned and scaled, then moved back, so the tilt and shrink
            // happen around the pivot and not the feet.
            pose.translate(ax, up, az);
            // To local space, the collapse there, and back.
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yBodyRotO, entity.yBodyRot)));
            // Tilts up to -35° at fold 1, about the body's sideways axis whatever the yaw.
            pose.mulPose(Axis.XP.rotationDegrees(-35.0F * fold[0]));
            pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yBodyRotO, entity.yBodyRot)));
            pose.scale(s, s, s);
            pose.translate(-ax, -up, -az);
        }
        // The shadow shrinks with the fold: at fold 0.5 the radius is 0.55.
        shadowRadius = 1.1F * (1.0F - fold[0]);
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    /**
     * Fold depth one way, and where the turn happens the other: 0 own point, 1
     * frame point.
     */
    static float[] fold(VigilEntity entity, float partialTick) {
        float t = entity.actionTime(partialTick);
        if (entity.deathTime > 0) {
            // Late in the death the form folds away over its own point.
            float d = entity.deathTime + partialTick;
            // The ease argument runs from 0 at death tick 46 to 1 at tick 68.
            return new float[] {VigilMotion.ease((d - 46.0F) / 22.0F), 0.0F};
        }
        return switch (entity.action()) {
            case 3 -> {
                // Action 3 folds over its own point with the argument going 0 to 1 over t 6 to 18.
                // At t 24 it switches to the frame point and unfolds over t 24 to 36.
                if (t < 24.0F) {
                    yield new float[] {VigilMotion.ease((t - 6.0F) / 12.0F), 0.0F};
                }
                yield new float[] {1.0F - VigilMotion.ease((t - 24.0F) / 12.0F), 1.0F};
            }
            // Action 7 folds over its own point, more slowly: the argument goes 0 to 1 over t 6 to
            // 30.
            case 7 -> new float[] {VigilMotion.ease((t - 6.0F) / 24.0F), 0.0F};
            // Unfolding over the frame point.
            case 6 -> new float[] {1.0F - VigilMotion.ease((t - 4.0F) / 22.0F), 1.0F};
            default -> new float[] {0.0F, 0.0F};
        };
    }

    /**
     * While dying, only the body yaw is applied; the vanilla death tilt is skipped.
     */
    @Override
    protected void setupRotations(VigilEntity entity, PoseStack pose, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        if (entity.deathTime > 0) {
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        } else {
            super.setupRotations(entity, pose, bob, yBodyRot, partialTick, scale);
        }
    }

    /** The stare as a glowing line from the mask to the target's eyes. */
    private void drawGaze(VigilEntity entity, float partialTick,
                          PoseStack pose, MultiBufferSource buffers) {
        Entity on = entity.gazeTarget();
        if (on == null || entity.action() != 2) {
            return;
        }
        float t = entity.actionTime(partialTick);
        // The line shows only from t 3 to 72; the last two ticks fade it, so at t 71 fade is 0.5.
        if (t < 3.0F || t > 72.0F) {
            return;
        }
        Vec3 from = entity.maskPosition(partialTick);
        // Aimed slightly below the target's eyes.
        Vec3 to = on.getEyePosition(partialTick).subtract(0.0, 0.1, 0.0);

        // A wall stops the line at the hit point.
        HitResult blocked = entity.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        boolean occluded = blocked.getType() != HitResult.Type.MISS;
        if (occluded) {
            to = blocked.getLocation();
        }

        // Dim and unsteady while locking, bright and steady once locked, fading out
        // at the end; dimmer when blocked.
        float open = t < 20.0F
                ? 0.35F + 0.25F * VigilMotion.ease((t - 3.0F) / 17.0F) : 0.95F;
        float flicker = t < 20.0F
                ? 0.75F + 0.25F * Mth.sin(t * 2.3F) : 0.9F + 0.1F * Mth.sin(t * 0.9F);
        float fade = t > 70.0F
                ? 1.0F - (t - 70.0F) / 2.0F : 1.0F;
        // Once locked and clear, k stays between 0.855 and 0.95; a blocked line is 0.6 times that.
        float k = Mth.clamp(open * flicker * fade * (occluded ? 0.6F : 1.0F), 0.0F, 1.0F);
        // Thin while locking, wider once locked.
        float width = t < 20.0F ? 0.035F : 0.06F;

        // Both ends are taken relative to the entity's interpolated position, where
        // the pose already sits.
        Vec3 origin = entity.getPosition(partialTick);
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        Vec3 a = from.subtract(origin);
        Vec3 b = to.subtract(origin);
        Vec3 along = b.subtract(a);
        // If the ends meet, there is no direction to widen across, so nothing is drawn.
        if (along.lengthSqr() < 1.0E-4) {
            return;
        }
        Vec3 mid = from.add(to).scale(0.5).subtract(cam);
        // Widen perpendicular to the view so the band faces the camera.
        Vec3 side = along.cross(mid).normalize().scale(width);

        boolean pack = Glow.pack();
        VertexConsumer vc = buffers.getBuffer(Glow.type(BEAM));
        PoseStack.Pose p = pose.last();
        // The texture scrolls along the line over time.
        float len = (float) along.length();
        float scroll = (entity.tickCount + partialTick) * 0.08F;
        float r = 0.72F;
        float g = 0.46F;
        float bl = 1.0F;
        quad(vc, p, a.subtract(side), a.add(side), b.add(side), b.subtract(side),
                r * k, g * k, bl * k, scroll, scroll + len * 0.5F, pack);
        // A soft wider band under the thread once it locks.
        if (t >= 20.0F) {
            // The soft band is three times as wide (0.36 across against 0.12), at a quarter of the
            // strength, and scrolls at half speed.
            Vec3 wide = side.scale(3.0);
            float soft = k * 0.25F;
            quad(vc, p, a.subtract(wide), a.add(wide), b.add(wide), b.subtract(wide),
                    r * soft, g * soft, bl * soft, scroll * 0.5F, scroll * 0.5F + len * 0.25F, pack);
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float bl,
                             float u0, float u1, boolean pack) {
        // a and b form the start edge at u0, and c and d the end edge at u1. v runs 1 to 0 across
        // the band.
        Glow.vertex(vc, p, (float) a.x, (float) a.y, (float) a.z, r, g, bl, 1.0F, u0, 1.0F, pack);
        Glow.vertex(vc, p, (float) b.x, (float) b.y, (float) b.z, r, g, bl, 1.0F, u0, 0.0F, pack);
        Glow.vertex(vc, p, (float) c.x, (float) c.y, (float) c.z, r, g, bl, 1.0F, u1, 0.0F, pack);
        Glow.vertex(vc, p, (float) d.x, (float) d.y, (float) d.z, r, g, bl, 1.0F, u1, 1.0F, pack);
    }

    /**
     * The fullbright glow pass: the eyes brighten with the hunt and the stare and
     * dim through the death; the gate is drawn separately and flares during folds.
     */
    private static final class Shine extends RenderLayer<VigilEntity, VigilModel> {
        Shine(RenderLayerParent<VigilEntity, VigilModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           VigilEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.isInvisible()) {
                return;
            }
            VigilModel model = getParentModel();
            // The hunt pose plus the stare's emphasis, with a slow pulse.
            float hunt = entity.huntPose(partialTick);
            boolean staring = entity.action() == 2;
            // Fully hunting while staring gives 0.97 ± 0.05, clamped to 1.
            float eyes = 0.42F + 0.30F * hunt + (staring ? 0.25F : 0.0F)
                    + 0.05F * Mth.sin(ageInTicks * 0.2F);
            if (entity.deathTime > 0) {
                // Through the death the eyes fade linearly and are dark from death tick 40 on.
                eyes *= Math.max(0.0F, 1.0F - (entity.deathTime + partialTick) / 40.0F);
            }
            float gate = 0.28F + 0.05F * Mth.sin(ageInTicks * 0.11F);
            float[] fold = fold(entity, partialTick);
            byte action = entity.action();
            if (action == 3 || action == 7 || action == 6 || entity.deathTime > 40) {
                // The gate peaks midway through the fold.
                gate = Math.max(gate, 0.4F + 0.6F * Mth.sin(Mth.clamp(fold[0], 0.0F, 1.0F) * Mth.PI)
                        + (fold[0] > 0.0F ? 0.3F : 0.0F));
            }
            // The eyes pass leaves the gate out; it is drawn on its own below.
            model.gate().visible = false;
            model.renderToBuffer(pose, buffers.getBuffer(EYES), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, colour(Mth.clamp(eyes, 0.0F, 1.0F)));
            // It is made visible again for the gate draw below and for the next body pass.
            model.gate().visible = true;

            // The gate in the body's space, so it follows the body's pose.
            pose.pushPose();
            // The gate is drawn on its own, so its parents' transforms are applied by hand, root
            // first.
            model.root().translateAndRotate(pose);
            model.body().translateAndRotate(pose);
            VertexConsumer vc = buffers.getBuffer(EYES);
            model.gate().render(pose, vc, 0x00F000F0, OverlayTexture.NO_OVERLAY, colour(Mth.clamp(gate, 0.0F, 1.0F)));
            pose.popPose();
        }

        /**
         * Grey at the given strength, remapped through {@link Glow#forPack} when
         * Glow packs its light.
         */
        private static int colour(float strength) {
            float shown = Glow.pack() ? Glow.forPack(strength) : strength;
            // Truncates, so 0.5 gives 127.
            int c = (int) (shown * 255.0F);
            return FastColor.ARGB32.color(255, c, c, c);
        }
    }
}
