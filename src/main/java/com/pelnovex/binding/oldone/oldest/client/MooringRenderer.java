package com.pelnovex.binding.oldone.oldest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.oldest.MooringEntity;
import com.pelnovex.binding.oldone.oldest.OldestEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Draws Oldest's mooring: a short cluster of crystal spires that grows in, dims and flickers
 *  as it "cracks", and sends a ray toward a nearby Oldest. The crystals are translucent
 *  quads; the seam and the ray are additive glow ribbons. */
public class MooringRenderer extends EntityRenderer<MooringEntity> {
    /**
     * The crystal texture, also returned by getTextureLocation.
     */
    private static final ResourceLocation CRYSTAL = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/oldest/mooring.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/oldest/core.png");

    /** A spire: root x/z, lean x/z, radius, height, tip length. Leans outward, never inward. */
    private static final float[][] SPIRES = {
            {0.0f, 0.0f, 0.040f, -0.030f, 0.42f, 3.3f, 0.80f},
            {0.45f, 0.20f, 0.32f, 0.12f, 0.24f, 1.9f, 0.45f},
            {-0.40f, 0.30f, -0.28f, 0.20f, 0.20f, 1.4f, 0.40f},
            {-0.20f, -0.45f, -0.10f, -0.34f, 0.26f, 2.2f, 0.50f},
            {0.30f, -0.35f, 0.22f, -0.25f, 0.16f, 1.0f, 0.30f},
    };

    /**
     * Facets per spire. Each facet emits two quads (body and tip), so a spire costs 2 × SIDES
     * quads.
     */
    private static final int SIDES = 6;

    public MooringRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6F;
    }

    @Override
    public ResourceLocation getTextureLocation(MooringEntity entity) {
        return CRYSTAL;
    }

    /** Always rendered, regardless of the camera frustum. */
    @Override
    public boolean shouldRender(MooringEntity entity, Frustum camera,
            double camX, double camY, double camZ) {
        // The drawing reaches well past the mooring itself (the ray ends at Oldest's body), so
        // culling by the mooring's own box could hide parts that are on screen.
        return true;
    }

    @Override
    public void render(MooringEntity m, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        float grown = m.grown(pt);
        // Nothing is drawn at zero growth, and super.render is skipped too. This return comes
        // before pushPose, so the stack stays balanced.
        if (grown <= 0.0f) return;

        float time = m.tickCount + pt;
        float crack = m.crack();
        /** Ease the growth in and out of visibility. */
        float g = grown * grown * (3.0f - 2.0f * grown);

        // A mooring is something made of light: it always shows at full brightness.
        int full = 0xF000F0;
        boolean pack = Glow.pack();

        pose.pushPose();
        PoseStack.Pose last = pose.last();

        /// The crystals: a crack dims the body a touch; the seam glow does the brightening.
        VertexConsumer crystal = buffers.getBuffer(RenderType.entityTranslucent(CRYSTAL));
        for (float[] spire : SPIRES) {
            // topShade becomes the vertex alpha: 0.82 uncracked, 0.67 at crack 1.
            spire(crystal, last, spire, g, 0.82f - 0.15f * crack, full);
        }

        /// The seam: one lace of light from near the base up to the main spire's top,
        /// flickering while cracked.
        VertexConsumer glow = buffers.getBuffer(Glow.type(GLOW));
        // With no crack the seam is steady at 1. At crack 1 it swings between 0.4 and 1.0, and it
        // flickers faster as crack rises.
        float pulse = crack <= 0.0f ? 1.0f : 1.0f - crack * 0.6f * (0.5f + 0.5f * Mth.sin(time * (0.9f + 2.5f * crack)));
        // Uncracked and fully grown, the seam alpha is 0.45.
        float seamAlpha = (0.45f + 0.50f * crack) * pulse * g;
        Vec3 a = new Vec3(0, 0.2 * g, 0);
        // This is the main spire's shoulder from SPIRES[0]: lean 0.04 × height 3.3 = 0.132, and
        // −0.03 × 3.3 = −0.099. Keep it in step with that row.
        Vec3 b = new Vec3(0.132 * g, 3.3 * g, -0.09899999999999999 * g);
        ribbon(glow, last, a, b, 0.45f, 0.85f, 0.8f, 1.0f, seamAlpha, time, pack, 0.0);

        /// The search-ray: only while Oldest is present and near, only once the mooring is more
        /// than 60% grown, and it points from the tip to the surface of Oldest's body.
        OldestEntity o = OldestClient.near();
        if (o != null && !o.isRemoved() && grown > 0.6f) {
            Vec3 at = m.getPosition(pt);
            /** The ray starts just above the seam's top. */
            Vec3 tip = (new Vec3(0.132, 3.9, -0.09899999999999999)).scale(g);
            // Oldest's body centre, expressed relative to the mooring so it matches the pose's
            // origin.
            Vec3 b2 = o.bodyCentre(pt).subtract(at);
            Vec3 d = tip.subtract(b2);
            double len = d.length();
            if (len > 0.001) {
                // Steps from Oldest's centre toward the tip by one body radius, which lands on the
                // sphere's surface facing the mooring. The len check guards this division.
                Vec3 s = b2.add(d.scale(o.radius(pt) / len));
                // 0 at 60% grown and 1 at full growth (80% gives 0.5), times a slow sway between
                // 0.8 and 1.0.
                float spread = Mth.clamp((grown - 0.6f) / 0.4f, 0.0f, 1.0f) * (0.8f + 0.2f * Mth.sin(time * 0.08f));
                float rayAlpha = 0.55f * spread * (1.0f - 0.4f * crack * (0.5f + 0.5f * Mth.sin(time * 1.3f)));
                // A wide soft ribbon and a thin bright core.
                ribbon(glow, last, tip, s, 0.34f, 0.82f, 0.78f, 1.0f, rayAlpha * 0.9f, time, pack, 0.7);
                ribbon(glow, last, tip, s, 0.10f, 0.95f, 0.93f, 1.0f, Math.min(1.0f, rayAlpha * 1.45f), time, pack, 0.7);
            }
        }

        pose.popPose();
        super.render(m, yaw, pt, pose, buffers, light);
    }

    /** One spire: a ring of faceted sides rising from the root to the leaned shoulder, each side
     *  shaded by its normal and the top closing to a point. */
    private static void spire(VertexConsumer vc, PoseStack.Pose pose, float[] s, float g, float topShade, int light) {
        float rx = s[0], rz = s[1], leanX = s[2], leanZ = s[3];
        // Only height and tip length scale with growth. Root and radius stay full size, so a young
        // spire is a wide stub.
        float baseR = s[4], height = s[5] * g, tipLen = s[6] * g;

        // Lean is an offset per block of height. The main spire's shoulder sits 0.04 × 3.3 = 0.132
        // out in x.
        float shoulderX = rx + leanX * height, shoulderZ = rz + leanZ * height;
        float tipX = rx + leanX * (height + tipLen), tipZ = rz + leanZ * (height + tipLen);

        for (int k = 0; k < SIDES; k++) {
            float a0 = Mth.TWO_PI * k / SIDES;
            float a1 = Mth.TWO_PI * (k + 1) / SIDES;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // One normal per facet, taken at its mid-angle, so each face shades flat.
            float nx = Mth.cos((a0 + a1) * 0.5f), nz = Mth.sin((a0 + a1) * 0.5f); // outward normal
            float u0 = (float) k / SIDES, u1 = (float) (k + 1) / SIDES;
            /** A cheap direction lamp from the +x side, so the facets read as a crystal. */
            float lamp = 0.80f + 0.20f * nx;

            // Body around the rising block of the spire…
            vertex(vc, pose, rx + baseR * c0, 0, rz + baseR * s0, u0, 1.0f, lamp, topShade, light, nx, 0.0f, nz);
            vertex(vc, pose, shoulderX + baseR * c0, height, shoulderZ + baseR * s0, u0, 0.25f, lamp, topShade, light, nx, 0.0f, nz);
            vertex(vc, pose, shoulderX + baseR * c1, height, shoulderZ + baseR * s1, u1, 0.25f, lamp, topShade, light, nx, 0.0f, nz);
            vertex(vc, pose, rx + baseR * c1, 0, rz + baseR * s1, u1, 1.0f, lamp, topShade, light, nx, 0.0f, nz);
            // …and the slanted facet closing to the tip. The two equal tip vertices make the
            // quad a triangle.
            vertex(vc, pose, shoulderX + baseR * c0, height, shoulderZ + baseR * s0, u0, 0.25f, lamp * 1.1f, topShade, light, nx, 0.6f, nz);
            vertex(vc, pose, tipX, height + tipLen, tipZ, (u0 + u1) * 0.5f, 0.0f, lamp * 1.1f, topShade, light, nx, 0.6f, nz);
            vertex(vc, pose, tipX, height + tipLen, tipZ, (u0 + u1) * 0.5f, 0.0f, lamp * 1.1f, topShade, light, nx, 0.6f, nz);
            vertex(vc, pose, shoulderX + baseR * c1, height, shoulderZ + baseR * s1, u1, 0.25f, lamp * 1.1f, topShade, light, nx, 0.6f, nz);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            float uu, float vv, float lamp, float alpha, int light, float nx, float ny, float nz) {
        vc.addVertex(pose, x, y, z)
                .setColor(Math.min(1.0f, lamp), Math.min(1.0f, lamp), Math.min(1.0f, lamp * 1.08f), alpha) // lamp off white stone
                .setUv(uu, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** A soft translucent ribbon from a to b, wide enough to read as a blurred crack of light.
     *  Two crossed sheets so it has body from any angle; alpha fades in at both ends so it has
     *  no hard stops. */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float width,
            float r, float g, float bl, float peak, float time, boolean pack, double foldUps) {
        // Ribbons this faint are skipped outright.
        if (peak <= 0.005f) return;
        Vec3 ab = b.subtract(a);
        double len = ab.length();
        // A zero-length ribbon has no direction to normalise.
        if (len < 0.001) return;
        Vec3 dir = ab.scale(1.0 / len);
        // Any axis works to build the cross; only its rotation around the ray matters.
        Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = side.cross(dir).normalize();

        // One segment per 0.8 blocks, at least 2: a ribbon 4 blocks long gets 5.
        int segs = Math.max(2, (int) Math.ceil(len / 0.8));
        for (int axis = 0; axis < 2; axis++) {
            // Half the width on each side of the centre line.
            Vec3 w = (axis == 0 ? side : up).scale(width * 0.5);
            Vec3 prevPos = null;
            float prevAlpha = 0, prevV = 0;
            for (int i = 0; i <= segs; i++) {
                double f = (double) i / segs;
                Vec3 pos = a.add(ab.scale(f));
                /** Parabolic droop, deepest in the middle. */
                pos = pos.add(0, -foldUps * 4.0 * f * (1.0 - f), 0);
                // Ends start at 25% of peak and reach full strength by f = 0.125 (0.125 × 6 + 0.25
                // = 1).
                float alpha = peak * (float) Math.min(1.0, Math.min(f, 1.0 - f) * 6.0 + 0.25);
                // V runs along the ribbon and scrolls with time, so the texture crawls.
                float v = (float) (f * len * 0.25 - time * 0.03);
                if (prevPos != null) {
                    quad(vc, pose, prevPos.subtract(w), prevPos.add(w), pos.add(w), pos.subtract(w),
                            r, g, bl, prevAlpha, alpha, prevV, v, pack);
                }
                prevPos = pos;
                prevAlpha = alpha;
                prevV = v;
            }
        }
    }

    /** One translucent quad face; the alphas let a face fade along its length. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float r, float g, float bl, float a0, float a1, float v0, float v1, boolean pack) {
        // u spans the width (0 to 1). a0 and v0 belong to the first edge, a1 and v1 to the second.
        Glow.vertex(vc, pose, (float) a.x, (float) a.y, (float) a.z, r, g, bl, a0, 0, v0, pack);
        Glow.vertex(vc, pose, (float) b.x, (float) b.y, (float) b.z, r, g, bl, a0, 1, v0, pack);
        Glow.vertex(vc, pose, (float) c.x, (float) c.y, (float) c.z, r, g, bl, a1, 1, v1, pack);
        Glow.vertex(vc, pose, (float) d.x, (float) d.y, (float) d.z, r, g, bl, a1, 0, v1, pack);
    }

}
