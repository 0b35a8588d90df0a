package com.pelnovex.binding.backofsky.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.backofsky.kin.StarwretchEntity;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.Camera;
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

/** Paints the Starwretch.
 *
 *  <p>While falling it is drawn as a star with a comet's tail and a ring opening
 *  where it will land; once landed, a fading crater ring, plus glowing crack and
 *  crown layers over the body. */
public class StarwretchRenderer extends MobRenderer<StarwretchEntity, StarwretchModel> {

    private static final ResourceLocation SKIN = tex("starwretch");
    private static final ResourceLocation CRACKS = tex("starwretch_cracks");
    private static final ResourceLocation CROWN = tex("starwretch_crown");
    private static final ResourceLocation STARFALL = tex("starfall");

    /** [u0, v0, u1, v1] — the falling star in the shared sheet. */
    private static final float[] STAR = {0f, 0f, .5f, .5f};
    /** The ring flare. */
    private static final float[] RING = {.5f, 0f, 1f, .5f};
    /** The bright core of the comet's tail, stretched along it. */
    private static final float[] STREAK = {0f, .5f, 1f, .75f};

    /** The star, and its tail: cool near-white. */
    private static final float[] STAR_RGB = {.92f, .95f, 1f};
    /** The landing ring: a colder white still. */
    private static final float[] RING_RGB = {.9f, .93f, 1f};

    /**
     * The crater rings once landed: a warm colour, unlike the cold white of the fall.
     */
    private static final float[] CRATER_RGB = {1f, .86f, .62f};

    public StarwretchRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StarwretchModel(ctx.bakeLayer(StarwretchModel.LAYER)), 0.6f);
        addLayer(new Cracks(this));
        addLayer(new Crown(this));
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/skykin/" + name + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(StarwretchEntity e) {
        return SKIN;
    }

    @Override
    public void render(StarwretchEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        // A falling Starwretch is only light quads. The return keeps super.render from drawing the
        // body and its layers at all.
        if (e.state() == 0) { // falling
            renderFall(e, pt, pose, buffers);
            return;
        }
        super.render(e, yaw, pt, pose, buffers, light);
        if (e.state() == 1) { // just landed
            renderCrater(e.stateTicks(pt), pose, buffers);
        }
    }

    // --- the fall --------------------------------------------------------------------------------------------------

    private void renderFall(StarwretchEntity e, float pt, PoseStack pose, MultiBufferSource buffers) {
        float t = e.stateTicks(pt);
        boolean pack = Glow.pack();
        Camera cam = entityRenderDispatcher.camera;
        Vec3 head = e.fallAt(t);
        // Everything draws in the entity's frame, relative to its interpolated position.
        Vec3 origin = e.getPosition(pt);
        VertexConsumer vc = buffers.getBuffer(Glow.type(STARFALL));
        PoseStack.Pose p = pose.last();

        // The pose already sits at the interpolated position, so every point is taken relative to
        // it. The head of the fall can lie away from that origin.
        Vec3 p0 = head.subtract(origin);
        Vec3 camRel = cam.getPosition().subtract(origin);

        // The tail: the fall's line stretched into a streak, brightest at the
        // head and fading toward where the star came from.
        Vec3 from = e.fallingFrom();
        Vec3 seg = from.subtract(head);
        // The tail is capped at 14 blocks. Anything 0.2 or shorter is skipped, so a near-zero
        // vector is never normalized.
        double len = Math.min(14d, seg.length());
        if (len > 0.2) {
            Vec3 dir = seg.normalize();
            int n = 8;
            for (int i = 0; i < n; i++) {
                float f0 = (float) i / n;
                float f1 = (float) (i + 1) / n;
                Vec3 a = p0.add(dir.scale(len * f0));
                Vec3 b = p0.add(dir.scale(len * f1));
                // The width tapers from 0.45 at the head to 0.45 × 0.15 = 0.0675 at the far end.
                // Neighbouring segments share their end widths, so the ribbon has no steps.
                float width = 0.45f * (1f - f0 * 0.85f);
                float widthB = 0.45f * (1f - f1 * 0.85f);
                // Brightness falls with the square of the distance along the tail. Halfway (f =
                // 0.5) it is 0.25.
                float o0 = (1f - f0) * (1f - f0);
                float o1 = (1f - f1) * (1f - f1);
                ribbon(vc, p, a, b, width, widthB, camRel, STAR_RGB, o0, o1, f0, f1, pack);
            }
        }

        // The star itself, and a small bright heart in it: two quads of light
        // turned square to the eye. The flicker is subtle.
        float flicker = 0.9f + 0.1f * Mth.sin((e.tickCount + pt) * 2.1f);
        billboard(vc, p, p0, 1.25f * flicker, cam, STAR, STAR_RGB, 1f, pack);
        // The heart is pure white at a fixed size of 0.5, with no flicker.
        billboard(vc, p, p0, 0.5f, cam, STAR, new float[]{1f, 1f, 1f}, 1f, pack);

        // The landing ring opens 10 ticks into the fall.
        float landing = t - 10f;
        if (landing > 0f) {
            // The ring opens over 30 ticks with a quadratic ease-out: open 0.5 gives ease 0.75,
            // and the radius runs from 0.75 up to 2.5. The breathing speeds up as it opens, from
            // rate 0.4 to 1.3.
            float open = Mth.clamp(landing / 30f, 0f, 1f);
            float ease = 1f - (1f - open) * (1f - open);
            float breath = 0.75f + 0.25f * Mth.sin(landing * (0.4f + 0.9f * open));
            Vec3 land = e.landing().subtract(origin);
            ring(vc, p, land, 2.5f * (0.3f + 0.7f * ease), RING, RING_RGB, ease * breath, pack);
            // The inner glow starts at zero size and reaches 2.25 when fully open.
            ring(vc, p, land, 2.25f * ease, STAR, RING_RGB, 0.35f * ease, pack);
        }
    }

    private static void renderCrater(float t, PoseStack pose, MultiBufferSource buffers) {
        // The crater lasts 24 ticks; after that nothing is drawn. At t = 12, open is 0.5 and fade
        // is 0.25. The outer ring grows from 2.5 to 4.5 and the inner one from 2.0 to 2.75.
        float open = Mth.clamp(t / 24f, 0f, 1f);
        if (open >= 1f) return;
        boolean pack = Glow.pack();
        VertexConsumer vc = buffers.getBuffer(Glow.type(STARFALL));
        PoseStack.Pose p = pose.last();
        // The pose is already at the entity, so the rings centre on it.
        float fade = (1f - open) * (1f - open);
        ring(vc, p, Vec3.ZERO, 2.5f * (1f + 0.8f * open), RING, CRATER_RGB, fade, pack);
        ring(vc, p, Vec3.ZERO, 2.5f * (0.8f + 0.3f * open), STAR, CRATER_RGB, 0.6f * fade, pack);
    }

    /** A flat square of light lying just above {@code c}. */
    private static void ring(VertexConsumer vc, PoseStack.Pose p, Vec3 c, float r, float[] box, float[] rgb,
                             float br, boolean pack) {
        // The 0.03 lift keeps the quad out of the plane of a block top at c.y.
        float y = (float) c.y + 0.03f;
        float cx = (float) c.x, cz = (float) c.z;
        // Brightness scales the colour, never the alpha, which stays 1. The corners map to the
        // box's u0/v0 to u1/v1 in order.
        Glow.vertex(vc, p, cx - r, y, cz - r, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[0], box[1], pack);
        Glow.vertex(vc, p, cx - r, y, cz + r, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[0], box[3], pack);
        Glow.vertex(vc, p, cx + r, y, cz + r, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[2], box[3], pack);
        Glow.vertex(vc, p, cx + r, y, cz - r, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[2], box[1], pack);
    }

    /** A square of light at {@code c}, turned to the camera. */
    private static void billboard(VertexConsumer vc, PoseStack.Pose p, Vec3 c, float r, Camera cam, float[] box,
                                  float[] rgb, float br, boolean pack) {
        // The camera's left and up vectors span the screen plane, so the corners c ± l·r ± u·r
        // form a square of half-size r facing the eye.
        Vector3f l = cam.getLeftVector();
        Vector3f u = cam.getUpVector();
        float ax = (float) c.x, ay = (float) c.y, az = (float) c.z;
        float lx = l.x() * r, ly = l.y() * r, lz = l.z() * r;
        float ux = u.x() * r, uy = u.y() * r, uz = u.z() * r;
        Glow.vertex(vc, p, ax + lx + ux, ay + ly + uy, az + lz + uz, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[0], box[1], pack);
        Glow.vertex(vc, p, ax + lx - ux, ay + ly - uy, az + lz - uz, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[0], box[3], pack);
        Glow.vertex(vc, p, ax - lx - ux, ay - ly - uy, az - lz - uz, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[2], box[3], pack);
        Glow.vertex(vc, p, ax - lx + ux, ay - ly + uy, az - lz + uz, rgb[0] * br, rgb[1] * br, rgb[2] * br, 1f, box[2], box[1], pack);
    }

    /** A quad of light between two points, widened across the line of sight. */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b, float wa, float wb, Vec3 cam,
                               float[] rgb, float oa, float ob, float va, float vb, boolean pack) {
        Vec3 along = b.subtract(a);
        Vec3 toEye = cam.subtract(a);
        // This vector is perpendicular to both the segment and the eye direction, so the ribbon's
        // width always lies across the view.
        Vec3 perp = along.cross(toEye);
        if (perp.lengthSqr() < 1.0e-8) return; // the path points straight at the lens
        perp = perp.normalize();
        // Texture u runs along the streak with the segment's place in the tail.
        float u0 = Mth.lerp(va, STREAK[0], STREAK[2]);
        float u1 = Mth.lerp(vb, STREAK[0], STREAK[2]);
        Glow.vertex(vc, p, (float) (a.x - perp.x * wa), (float) (a.y - perp.y * wa), (float) (a.z - perp.z * wa),
                rgb[0] * oa, rgb[1] * oa, rgb[2] * oa, 1f, u0, STREAK[1], pack);
        Glow.vertex(vc, p, (float) (a.x + perp.x * wa), (float) (a.y + perp.y * wa), (float) (a.z + perp.z * wa),
                rgb[0] * oa, rgb[1] * oa, rgb[2] * oa, 1f, u0, STREAK[3], pack);
        Glow.vertex(vc, p, (float) (b.x + perp.x * wb), (float) (b.y + perp.y * wb), (float) (b.z + perp.z * wb),
                rgb[0] * ob, rgb[1] * ob, rgb[2] * ob, 1f, u1, STREAK[3], pack);
        Glow.vertex(vc, p, (float) (b.x - perp.x * wb), (float) (b.y - perp.y * wb), (float) (b.z - perp.z * wb),
                rgb[0] * ob, rgb[1] * ob, rgb[2] * ob, 1f, u1, STREAK[1], pack);
    }

    /** The glowing cracks, coloured by heat for each model group. */
    private static final class Cracks extends RenderLayer<StarwretchEntity, StarwretchModel> {

        /**
         * Scratch colour, refilled by heatColour for each group.
         */
        private final float[] rgb = new float[3];

        Cracks(RenderLayerParent<StarwretchEntity, StarwretchModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, StarwretchEntity e, float limbSwing,
                           float limbAnim, float pt, float ticks, float yawDeg, float headPitch) {
            if (e.isInvisible()) return;

            float heat = e.heat(pt);
            float t = e.stateTicks(pt);
            byte state = e.state();
            // In state 3 every group is pushed to full heat over 12 ticks, and brightness rises up
            // to 1.3 times.
            float slash = state == 3 ? Mth.clamp(t / 12f, 0f, 1f) : 0f;
            // In state 5 the brightness pulses upward by as much as 0.5.
            float height = state == 5 ? 0.5f * Mth.square(Mth.sin(t * 0.55f)) : 0f;
            // The entity id shifts the phase, so neighbouring Starwretches do not breathe in step.
            float breathe = 0.9f + 0.1f * Mth.sin(ticks * 0.7f + e.getId());
            float hurt = e.hurtTime > 0 ? 0.3f : 0f;
            // On death the glow fades out over 20 ticks; at deathTime 10 it is 0.5.
            float glimmer = e.deathTime > 0 ? Math.max(0f, 1f - (e.deathTime + pt) / 20f) : 1f;

            VertexConsumer vc = buffers.getBuffer(RenderType.eyes(CRACKS));
            StarwretchModel model = (StarwretchModel) getParentModel();
            for (int g = 0; g <= 2; g++) {
                float h = StarwretchModel.groupHeat(heat, g);
                h = Mth.lerp(slash, h, 1f);
                StarwretchModel.heatColour(h, rgb);
                // b can exceed 1, for example (1 + 0.5 + 0.3) × 1.3 at full heat. Each channel is
                // therefore clamped to 1 below.
                float b = (0.55f + 0.45f * h + height + hurt) * breathe * glimmer * (1f + 0.3f * slash);
                model.glowGroup(g);
                // 0xF000F0 is full block and sky light, so the cracks ignore world light.
                model.renderToBuffer(pose, vc, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        FastColor.ARGB32.colorFromFloat(1f, Math.min(1f, rgb[0] * b), Math.min(1f, rgb[1] * b),
                                Math.min(1f, rgb[2] * b)));
            }
            // Set back to -1 once done, so the model is not left on group 2 for whatever draws it
            // next.
            model.glowGroup(-1);
        }
    }

    /** The crown: full-bright, brightening with heat. */
    private static final class Crown extends RenderLayer<StarwretchEntity, StarwretchModel> {

        Crown(RenderLayerParent<StarwretchEntity, StarwretchModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, StarwretchEntity e, float limbSwing,
                           float limbAnim, float pt, float ticks, float yawDeg, float headPitch) {
            if (e.isInvisible()) return;
            float glimmer = e.deathTime > 0 ? Math.max(0f, 1f - (e.deathTime + pt) / 20f) : 1f;
            // Brightness runs from 0.72 when cold to 1.0 at full heat. On top of that sits a slow
            // shimmer of ±8%.
            float b = (0.72f + 0.28f * e.heat(pt)) * (0.92f + 0.08f * Mth.sin(ticks * 0.15f)) * glimmer;
            VertexConsumer vc = buffers.getBuffer(RenderType.eyes(CROWN));
            ((StarwretchModel) getParentModel()).renderToBuffer(pose, vc, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(1f, b, b, b));
        }
    }
}
