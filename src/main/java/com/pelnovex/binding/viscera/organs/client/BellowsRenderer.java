/*
 * Draws the creature procedurally every frame: two lung meshes shaped by mapping unit-sphere
 * directions through lung(), a neck tube along a curve rising from the carina, a forked pair of
 * bronchi, a lathed maw with two rings of pyramid fangs, and branching roots that hang from each
 * lung and trail behind the entity's drift. render() sets up one pose (bob, yaw, scale, lean) and
 * draws every part in it. The neck points are computed once and reused by the tube, the maw and
 * the fangs, so both sit on the neck's last segment. A second pass redraws the lungs and maw into
 * an emissive buffer, tinted grey by fill, mouth and dying.
 */
package com.pelnovex.binding.viscera.organs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.organs.BellowsEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class BellowsRenderer extends EntityRenderer<BellowsEntity> {
    /**
     * Also returned by getTextureLocation, so the base renderer and the skin pass use the same
     * texture.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/bellows.png");
    /**
     * Only drawn through RenderType.eyes in the lit pass.
     */
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/bellows_glow.png");

    /** UV boxes (u0, v0, u1, v1) in the skin texture. */
    private static final float[] LUNG = {0, 0, 0.50f, 0.75f};
    private static final float[] TRACHEA = {0.50f, 0, 0.625f, 0.5f};
    private static final float[] ROOT = {0.625f, 0, 0.75f, 0.5f};
    private static final float[] MAW = {0.75f, 0, 1.0f, 0.25f};
    /**
     * The fang box is split into four equal u-strips, one per pyramid face, with v running from
     * the base edge (v0) to the tip (v1).
     */
    private static final float[] FANG = {0.75f, 0.25f, 0.875f, 0.375f};

    /* ---- the lung, in model space ---- */
    private static final float LUNG_X = 0.31f;
    private static final float LUNG_Y = 0.92f;
    /**
     * Semi-axes of the lung before shaping and inflation; inflation at fill 1 stretches x, y and z
     * by a further 24%, 12% and 20%.
     */
    private static final float AX = 0.34f, AY = 0.52f, AZ = 0.34f;
    /**
     * Angle in radians that lung() turns each lung about y; side mirrors it so the two lungs turn
     * symmetrically.
     */
    private static final float TURN = 0.26f;

    /**
     * Shared start point of the neck curve and of both bronchi, so the three tubes meet there.
     */
    private static final Vector3f CARINA = new Vector3f(0.0f, 1.06f, 0.03f);

    private static final int RINGS = 8;
    /**
     * Roots per lung, spaced at equal angles around the underside.
     */
    private static final int ROOTS = 5;

    /** Vertical offset of the model. */
    private static final float MODEL_Y = -0.25f;

    /** Scales the body up. */
    private static final float SCALE = 1.30f;

    /** Ring of fangs at the lip. */
    private static final int FANGS = 12;

    /** Smaller ring of spikes down the throat. */
    private static final int THROAT_FANGS = 10;

    /**
     * Segments around the axis when the maw profile is lathed.
     */
    private static final int ROUND = 24;
    /**
     * Axial offsets of the maw profile, paired index by index with the radius array in maw(); both
     * hold 17 entries and must stay the same length.
     */
    private static final float[] MAW_A = {
            -0.035f, -0.010f, 0.005f, 0.020f, 0.034f, 0.044f, 0.058f, 0.076f, 0.094f, 0.110f, 0.120f,
            0.113f, 0.119f, 0.112f, 0.090f, 0.020f, -0.080f,
    };
    /**
     * Reference direction for the frame around the maw axis; the frame in fangs() needs the neck's
     * end axis not to point along X.
     */
    private static final Vector3f X = new Vector3f(1.0f, 0.0f, 0.0f);

    /** One tessellation mesh per lung, rebuilt every frame. */
    private final SoftMesh left = new SoftMesh(18, 24);
    /**
     * Fields reused every frame: build() overwrites the shape, so it must run before draw() in the
     * same frame.
     */
    private final SoftMesh right = new SoftMesh(18, 24);

    public BellowsRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Radius and strength of the ground shadow the base renderer draws.
        this.shadowRadius = 0.8f;
        this.shadowStrength = 0.5f;
    }

    @Override
    public void render(BellowsEntity bellows, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Time in ticks including the partial tick; seed gives each entity id its own phase for
        // sway, bumps and root angles.
        final float time = bellows.tickCount + partialTick;
        final float seed = bellows.getId() * 2.39996f;
        final float fill = bellows.getFill(partialTick);
        final float mouth = bellows.getMouth(partialTick);
        final float reach = bellows.getReach(partialTick);
        // Ramps from 0 to 1 over 20 ticks of death, e.g. deathTime 10 with partialTick 0.5 gives
        // 0.525.
        final float dying = bellows.deathTime > 0
                ? Math.min(1.0f, (bellows.deathTime + partialTick) / 20.0f) : 0.0f;

        final float bodyYaw = Mth.rotLerp(partialTick, bellows.yBodyRotO, bellows.yBodyRot);
        final float pitch = Mth.lerp(partialTick, bellows.xRotO, bellows.getXRot()) * Mth.DEG_TO_RAD;
        // Turns on the red hurt tint while hurt or dying.
        final int overlay = OverlayTexture.pack(0.0f, bellows.hurtTime > 0 || bellows.deathTime > 0);
        final Vec3 drift = bellows.getDrift(partialTick);

        /* Drift in model space; the roots trail behind it, capped in length. */
        final float c = Mth.cos(bodyYaw * Mth.DEG_TO_RAD);
        final float s = Mth.sin(bodyYaw * Mth.DEG_TO_RAD);
        // Rotates the world drift into the body frame by the body yaw, so mx is sideways and mz is
        // forward drift.
        final float mx = (float) (drift.x * c + drift.z * s);
        final float mz = (float) (-drift.x * s + drift.z * c);
        // The trail points opposite the drift, scaled by 12 and capped at 0.9; a drift of 0.1
        // gives 1.2, which is cut to 0.9.
        final Vector3f trail = new Vector3f(-mx, 0.0f, -mz).mul(12.0f);
        if (trail.length() > 0.9f) {
            trail.normalize(0.9f);
        }

        pose.pushPose();
        // Idle bob of ±0.05 with a period of about 70 ticks (2π/0.09).
        pose.translate(0.0f, 0.05f * Mth.sin(time * 0.09f + seed), 0.0f);
        pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        pose.scale(SCALE, SCALE, SCALE);
        /* Lean with the drift (and topple when dying) about the raised body
           centre; the model ends up offset by MODEL_Y. */
        pose.translate(0.0f, 0.67f, 0.0f);
        // Lean is clamped to ±0.25 rad, e.g. mz 0.05 gives 0.15; dying adds up to 0.5 rad of
        // forward topple on top.
        pose.mulPose(Axis.XP.rotation(Mth.clamp(mz * 3.0f, -0.25f, 0.25f) + dying * 0.5f));
        pose.mulPose(Axis.ZP.rotation(Mth.clamp(-mx * 3.0f, -0.25f, 0.25f)));
        // Moves back down so points from lung(), which sit around LUNG_Y, pivot about the raised
        // centre.
        pose.translate(0.0f, -LUNG_Y, 0.0f);

        // One pose shared by every part, so the lungs, neck, roots and maw stay joined.
        final PoseStack.Pose p = pose.last();
        left.build((x, y, z, out) -> lung(1, fill, seed + 1.0f, x, y, z, out));
        right.build((x, y, z, out) -> lung(-1, fill, seed - 1.0f, x, y, z, out));
        // Computed once and passed to the tube, both maw passes and the fangs, so they share one
        // end point and axis.
        final List<Vector3f> neck = neck(time, seed, reach, pitch, dying);
        final float[] neckRadii = neckRadii(neck);
        // No culling, so the inside of open tubes and the maw show.
        final VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // An argb of -1 leaves the texture untinted.
        left.draw(p, skin, LUNG, -1, light, overlay);
        right.draw(p, skin, LUNG, -1, light, overlay);
        OrganMesh.tube(p, skin, neck, neckRadii, 10, -1, light, overlay, TRACHEA);
        bronchi(p, skin, light, overlay);
        maw(p, skin, neck, mouth, -1, light, overlay);
        fangs(p, skin, neck, mouth, light, overlay);

        /* Roots hanging from the underside of each lung. */
        for (int side = 1; side >= -1; side -= 2) {
            for (int k = 0; k < ROOTS; k++) {
                final float a = k / (float) ROOTS * Mth.TWO_PI + seed * 0.37f * side;
                // Picks a direction low on the unit sphere (y about -0.94 before normalizing), at
                // angle a around it, for the root's attachment.
                final Vector3f d = new Vector3f(AX * Mth.cos(a), -0.94f, AZ * Mth.sin(a)).normalize();
                final Vector3f base = new Vector3f();
                // Uses the same seed offset (seed ± 1) as the matching lung mesh, so the root base
                // lies on that lung's surface.
                lung(side, fill, seed + side, d.x, d.y, d.z, base);
                final Vector3f heading = new Vector3f(Mth.cos(a) * 0.9f, -0.45f, Mth.sin(a) * 0.9f).normalize();
                final float length = 0.78f + 0.28f * Mth.sin(a * 2.3f + seed * 1.7f);
                grow(p, skin, base.add(0.0f, 0.03f, 0.0f), heading, length,
                        0.046f, 0, time, a + side, trail, light, overlay);
            }
        }

        /* Lit pass: lungs and maw glow, brighter when inflated or open. */
        final float glow = (0.30f + 0.70f * Mth.clamp(fill, 0.0f, 1.0f)) * (1.0f - dying);
        final VertexConsumer lit = buffers.getBuffer(RenderType.eyes(GLOW));
        left.draw(p, lit, LUNG, OrganMesh.grey(glow), 15728880, OverlayTexture.NO_OVERLAY);
        right.draw(p, lit, LUNG, OrganMesh.grey(glow), 15728880, OverlayTexture.NO_OVERLAY);
        maw(p, lit, neck, mouth, OrganMesh.grey((0.35f + 0.65f * Mth.clamp(mouth, 0.0f, 1.0f))
                * (1.0f - dying)), 15728880, OverlayTexture.NO_OVERLAY);

        pose.popPose();
        // Called after popPose so the base renderer draws with the untransformed pose.
        super.render(bellows, entityYaw, partialTick, pose, buffers, light);
    }

    /* ---------------------------------------------------------------------- */
    /* The lung.                                                              */
    /* ---------------------------------------------------------------------- */

    /**
     * Maps a unit-sphere direction {@code (x, y, z)} to a point on the lung
     * surface, written to {@code out}. {@code side} is {@code +1} or {@code -1}
     * and mirrors the lung across the midline.
     */
    static void lung(int side, float fill, float seed,
                            float x, float y, float z, Vector3f out) {
        // Mirrored x: on both sides negative lx faces the midline, which the inner narrowing,
        // groove and notch below rely on.
        final float lx = side * x;
        // Horizontal radius of the direction, used to lift the centre of the underside.
        final float s = Mth.sqrt(x * x + z * z);
        /* Taper towards the top. */
        float px = side * x * AX * (0.6f + 0.4f * OrganMesh.smooth(0.95f, -0.50f, y));
        float pz = z * AZ * (0.6f + 0.4f * OrganMesh.smooth(0.95f, -0.50f, y))
                * (z < 0.0f ? 1.12f : 1.0f);
        float py;
        if (y < 0.0f) {
            // The power below 1 pushes the lower half down faster, e.g. y -0.5 gives -0.338
            // instead of -0.26.
            py = -AY * (float) Math.pow(-y, 0.62);
            // Raises the base where s is under 0.625, up to 0.1768 at the very bottom, hollowing
            // the underside.
            py += 0.1768f * (float) Math.pow(Math.max(0.0f, 1.0f - s * 1.6f), 1.5);
        } else {
            py = AY * y;
        }
        // px is positive outward on either side, so this leans the upper part towards the midline.
        px -= 0.10f * (float) Math.pow(Math.max(0.0f, y), 1.5);
        if (lx < 0.0f) {
            // Narrows the inner half, e.g. lx -0.5 scales px by 0.81.
            px *= (1.0f + 0.38f * lx);
        }

        // q is zero on a slanted plane through the lung; the groove is a Gaussian of width 0.075
        // around it, cutting a fissure.
        final float q = 0.62f * y + 0.78f * z + 0.05f;
        float groove = 0.045f * (float) Math.exp(-(q / 0.075f) * (q / 0.075f))
                * (float) Math.pow(OrganMesh.smooth(-0.90f, -0.20f, lx), 0.3);
        // A second, horizontal groove only on the side -1 lung, near y 0.10 and on its front.
        if (side < 0 && z > -0.10f) {
            final float h = (y - 0.10f) / 0.07f;
            groove += 0.030f * (float) Math.exp(-h * h) * OrganMesh.smooth(-0.10f, 0.25f, z);
        }
        /* A notch on the inner wall. */
        float carina = (float) Math.exp(-((lx + 0.90f) * (lx + 0.90f)
                + (y - 0.08f) * (y - 0.08f) * 2.5f + z * z * 2.5f) / 0.05f);
        groove += 0.05f * carina;
        // Small seeded ripples of at most 0.012.
        float bump = 0.012f * Mth.sin(7.1f * lx + 2.3f * y + seed)
                * Mth.sin(6.3f * z - 1.7f * y + seed * 1.3f);
        // Nine ridges around the lung; the next line deepens them as fill drops, so an empty lung
        // looks wrinkled.
        final float crease = Math.max(0.0f, Mth.sin(9.0f * (float) Mth.atan2(z, lx)
                + 4.0f * y + seed));
        bump -= (1.0f - fill) * 0.018f * crease * crease;

        // The epsilon keeps the division below finite at the origin.
        final float d = Mth.sqrt(px * px + py * py + pz * pz) + 1.0e-9f;
        // Scales the point so it moves by bump minus groove along its radius, e.g. d 0.3 with a
        // groove of 0.045 gives k 0.85.
        final float k = 1.0f + (bump - groove) / d;
        px *= k * (1.0f + 0.24f * fill);
        py *= k * (1.0f + 0.12f * fill);
        pz *= k * (1.0f + 0.20f * fill);
        /* Turn the lung about y and move it to its side of the body. */
        final float c = Mth.cos(TURN), sn = Mth.sin(TURN);
        // Turns by TURN about y, then moves out by LUNG_X and mirrors onto its side; y is lifted
        // to LUNG_Y.
        out.set(side * (LUNG_X + px * c + pz * sn),
                LUNG_Y + py,
                -px * sn + pz * c);
    }


    /* ---------------------------------------------------------------------- */
    /* The neck: a curve rising from the carina to the maw, bending with the  */
    /* view pitch, reach and death.                                           */
    /* ---------------------------------------------------------------------- */

    private static List<Vector3f> neck(float time, float seed, float reach, float pitch, float dying) {
        // Slow sideways sway of ±0.025 at the upper control points, halved at the tip.
        final float sway = 0.025f * Mth.sin(time * 0.05f + seed);
        // Looking down (positive pitch) lowers the two upper points; reach pushes them forward and
        // dying drops them.
        final float dip = Mth.sin(pitch);
        final Vector3f[] ctrl = {
                new Vector3f(CARINA),
                new Vector3f(0.0f, 1.34f, -0.02f),
                new Vector3f(0.0f, 1.66f, 0.00f),
                new Vector3f(sway, 1.86f - 0.10f * dying, 0.14f + 0.03f * reach),
                new Vector3f(sway, 1.86f - 0.08f * dip - 0.25f * dying, 0.34f + 0.08f * reach),
                new Vector3f(sway * 0.5f, 1.72f - 0.04f * reach - 0.22f * dip - 0.45f * dying,
                        0.50f + 0.14f * reach + 0.08f * dying),
        };
        // Callers read the last two points for the maw axis, so the curve must return at least two
        // points.
        return OrganMesh.curve(ctrl, 24);
    }

    private static float[] neckRadii(List<Vector3f> spine) {
        final int n = spine.size();
        float length = 0.0f;
        for (int i = 1; i < n; i++) {
            length += spine.get(i).distance(spine.get(i - 1));
        }
        final float[] radii = new float[n];
        float at = 0.0f;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                at += spine.get(i).distance(spine.get(i - 1));
            }
            // Eight swellings along the neck; at the start cos(-π/2) is 0, so ring is 0.5 and the
            // radius 0.1011.
            final float ring = 0.5f + 0.5f * Mth.cos((at / length * 8.0f - 0.25f) * Mth.TWO_PI);
            // The last 18% of the length flares the radius by up to 25%; the spine must have
            // non-zero length for at/length.
            radii[i] = 0.100f * (1.0f + 0.09f * ring * ring * ring)
                    * (1.0f + 0.25f * OrganMesh.smooth(0.82f * length, length, at));
        }
        return radii;
    }

    /* ---------------------------------------------------------------------- */
    /* The bronchi: the trachea forks at the carina into one tube per lung.   */
    /* ---------------------------------------------------------------------- */

    private static void bronchi(PoseStack.Pose p, VertexConsumer vc, int light, int overlay) {
        // Tapers from 0.078 at the carina to 0.058 at the lung.
        final float[] radii = {0.078f, 0.074f, 0.070f, 0.066f, 0.062f, 0.058f};
        for (int side = 1; side >= -1; side -= 2) {
            final Vector3f[] ctrl = {
                    new Vector3f(CARINA).add(0.0f, 0.03f, 0.0f),
                    new Vector3f(CARINA).add(side * 0.07f, -0.03f, 0.0f),
                    new Vector3f(side * 0.14f, LUNG_Y + 0.04f, 0.0f),
            };
            // Uses only the first half of the trachea's v range.
            OrganMesh.tube(p, vc, OrganMesh.curve(ctrl, 6), radii, 8, -1, light, overlay,
                    TRACHEA[0], TRACHEA[1], TRACHEA[2], (TRACHEA[1] + TRACHEA[3]) * 0.5f);
        }
    }

    /* ---------------------------------------------------------------------- */
    /* The maw: a lathed rim at the end of the neck, and its fangs.           */
    /* ---------------------------------------------------------------------- */

    private static void maw(PoseStack.Pose p, VertexConsumer vc, List<Vector3f> neck,
                            float open, int argb, int light, int overlay) {
        final Vector3f end = neck.get(neck.size() - 1);
        final Vector3f axis = new Vector3f(end).sub(neck.get(neck.size() - 2)).normalize();

        // Negative open is treated as closed.
        final float o = Math.max(0.0f, open);
        final float hole = hole(o);
        // Flare only grows past open 1, by 8% per unit.
        final float flare = 1.0f + 0.08f * Math.max(0.0f, o - 1.0f);
        final float rim = 0.163f * flare;
        // The radius change from rim to hole+0.03; at open 1 hole is 0.102 and rim 0.163, so face
        // is -0.031 and the profile steps inward.
        final float face = hole + 0.03f - rim;
        final float[] r = {
                0.118f, 0.130f, 0.146f, 0.152f, 0.146f, 0.143f,
                0.155f * flare, 0.168f * flare, 0.172f * flare,
                rim,
                rim + face * 0.30f, rim + face * 0.55f, rim + face * 0.80f,
                hole + 0.03f, hole, hole * 0.8f, 0.0f,
        };
        // The jaw function returns 1 everywhere, so the rim is uniform all round.
        OrganMesh.rim(p, vc, end, axis, X, MAW_A, r, ROUND, (t, jaw) -> 1.0f,
                MAW, argb, light, overlay);
    }

    /** Hole radius at {@code open}: grows up to 1 and keeps growing more slowly beyond. */
    private static float hole(float open) {
        // open 0 gives 0.062, open 1 gives 0.102, open 2 gives 0.137.
        return 0.062f + 0.04f * Math.min(1.0f, open)
                + 0.035f * Math.max(0.0f, open - 1.0f);
    }

    /** Two rings of fangs at the lip, tilting further out as the maw opens. */
    private static void fangs(PoseStack.Pose p, VertexConsumer vc, List<Vector3f> neck,
                              float open, int light, int overlay) {
        final Vector3f end = neck.get(neck.size() - 1);
        final Vector3f axis = new Vector3f(end).sub(neck.get(neck.size() - 2)).normalize();
        /* Frame around the axis: +X projected off the axis, and its cross. */
        final Vector3f b = new Vector3f(X).sub(new Vector3f(axis).mul(X.dot(axis))).normalize();
        final Vector3f se = new Vector3f(axis).cross(b);

        final float o = Math.max(0.0f, open);
        // Outer fangs tilt 40° closed, 75° at open 1 and 130° at open 2; inner fangs go from -30°
        // to -5°; phase 0.5 sets the outer ring half a spacing off the inner.
        final float hole = hole(o);

        /* Outer ring at the lip. */
        fangRing(p, vc, end, axis, b, se, FANGS, 0.5f,
                0.101f, hole + 0.015f, 0.075f, 0.021f,
                (40.0f + 35.0f * Math.min(1.0f, o) + 55.0f * Math.max(0.0f, o - 1.0f)) * Mth.DEG_TO_RAD,
                light, overlay);
        /* Inner ring down the throat. */
        fangRing(p, vc, end, axis, b, se, THROAT_FANGS, 0.0f,
                0.055f, hole * 0.9f, 0.045f, 0.014f,
                (-30.0f + 25.0f * Math.min(1.0f, o)) * Mth.DEG_TO_RAD, light, overlay);
    }

    private static void fangRing(PoseStack.Pose p, VertexConsumer vc, Vector3f end,
                                 Vector3f axis, Vector3f b, Vector3f se, int count, float phase,
                                 float along, float out, float length, float half,
                                 float tilt, int light, int overlay) {
        // tilt 0 points a fang at the axis, and 90° points it along the axis.
        final float ct = Mth.cos(tilt), st = Mth.sin(tilt);
        /* Scratch, hoisted out of the loop */
        final Vector3f d = new Vector3f(), t = new Vector3f(), e = new Vector3f(), m = new Vector3f();
        final Vector3f base = new Vector3f(), tip = new Vector3f(), n = new Vector3f();
        final Vector3f edgeA = new Vector3f(), edgeB = new Vector3f();
        final Vector3f[] corner = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};

        for (int k = 0; k < count; k++) {
            final float theta = (k + phase) / count * Mth.TWO_PI;
            final float cs = Mth.cos(theta), sn = Mth.sin(theta);
            // d is the radial direction at theta and t the tangent around the ring.
            d.set(b).mul(cs).add(se.x * sn, se.y * sn, se.z * sn);
            t.set(se).mul(cs).sub(b.x * sn, b.y * sn, b.z * sn);
            // Fang direction from inward (-d), turned towards the axis by tilt.
            e.set(d).mul(-ct).add(axis.x * st, axis.y * st, axis.z * st);
            // m completes the fang's cross-section frame with t.
            m.set(e).cross(t);

            // Root sits along units down the axis and out units from it.
            base.set(end).add(axis.x * along + d.x * out, axis.y * along + d.y * out, axis.z * along + d.z * out);
            tip.set(e).mul(length).add(base);
            /* Four-sided pyramid: a square base around the root, meeting at the tip. */
            for (int q = 0; q < 4; q++) {
                // Corners run (+,+), (-,+), (-,-), (+,-) in (t, m), so consecutive corners go
                // round the square; m is 0.8 times as wide.
                final float ts = (q == 0 || q == 3) ? half : -half;
                final float ms = q < 2 ? half * 0.8f : -half * 0.8f;
                corner[q].set(base).add(t.x * ts + m.x * ms, t.y * ts + m.y * ms, t.z * ts + m.z * ms);
            }
            for (int f = 0; f < 4; f++) { /* four sides */
                final Vector3f from = corner[f], to = corner[(f + 1) % 4];
                // Face normal from the base edge and the edge to the tip.
                n.set(edgeA.set(to).sub(from)).cross(edgeB.set(tip).sub(from)).normalize();
                final float u0 = Mth.lerp(f / 4.0f, FANG[0], FANG[2]);
                final float u1 = Mth.lerp((f + 1) / 4.0f, FANG[0], FANG[2]);
                // Each side is a quad whose last two vertices are both the tip, so it renders as a
                // triangle.
                vertex(p, vc, from, u0, FANG[1], n, light, overlay);
                vertex(p, vc, to, u1, FANG[1], n, light, overlay);
                vertex(p, vc, tip, u1, FANG[3], n, light, overlay);
                vertex(p, vc, tip, u0, FANG[3], n, light, overlay);
            }
        }
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer vc, Vector3f at, float u, float v,
                               Vector3f n, int light, int overlay) {
        // Colour -1 leaves the texture untinted.
        vc.addVertex(p, at.x, at.y, at.z).setColor(-1).setUv(u, v)
                .setOverlay(overlay).setLight(light).setNormal(p, n.x, n.y, n.z);
    }

    /* ---------------------------------------------------------------------- */
    /* The roots.                                                             */
    /* ---------------------------------------------------------------------- */

    /** Grows a drooping, swaying root from {@code base}, forking up to two levels deep. */
    private static void grow(PoseStack.Pose p, VertexConsumer vc, Vector3f base, Vector3f heading,
                             float length, float radius, int depth, float time, float phase,
                             Vector3f trail, int light, int overlay) {
        // Tube points per depth: 8, 6, then 4.
        final int n = depth == 0 ? 8 : depth == 1 ? 6 : 4;
        final float step = length / (n - 1);
        final List<Vector3f> points = new ArrayList<>(n);
        final float[] radii = new float[n];
        points.add(new Vector3f(base));
        radii[0] = radius;

        final Vector3f h = new Vector3f(heading);
        for (int i = 1; i < n; i++) {
            final float f = i / (float) (n - 1);
            // Sway grows towards the tip and with depth.
            final float sway = (0.35f + 0.25f * depth) * f * 0.22f;
            // Downward pull each step, stronger in deeper forks, bending the heading towards
            // droop.
            h.add(sway * Mth.sin(time * 0.071f + phase - f * 2.6f),
                    -(0.42f + 0.20f * depth),
                    sway * Mth.cos(time * 0.063f + phase * 1.3f - f * 2.2f)).normalize();
            points.add(new Vector3f(points.get(i - 1)).add(h.x * step, h.y * step, h.z * step));
            // Tapers towards the tip, reaching 0.004 there.
            radii[i] = radius * (float) Math.pow(1.0f - f, 0.8) * 0.92f + 0.004f;
        }
        /* Drag the points along the trail, more towards the tip. */
        for (int i = 0; i < n; i++) {
            // Drag weight rises with the power 1.3 along the root, e.g. the tip of a depth 0 root
            // moves 0.7 × length × trail.
            final float f = (float) Math.pow(i / (float) (n - 1), 1.3) * (0.7f + 0.3f * depth) * length;
            points.get(i).add(trail.x * f, trail.y * f, trail.z * f);
        }
        // The v span grows with length, reaching the full ROOT box at length 1.1 or more.
        OrganMesh.tube(p, vc, points, radii, depth == 0 ? 7 : depth == 1 ? 5 : 4,
                -1, light, overlay, ROOT[0], ROOT[1], ROOT[2],
                Mth.lerp(Math.min(1.0f, length / 1.1f), ROOT[1], ROOT[3]));

        // Recursion stops at depth 2: each root has two forks, each fork one more, five tubes in
        // all.
        if (depth >= 2) {
            return;
        }
        final int forks = depth == 0 ? 2 : 1;
        for (int j = 0; j < forks; j++) {
            // Fork points at 40% and 68% of a depth 0 root (points 2 and 4 of 8) and 55% of a
            // depth 1 root (point 2 of 6); i+1 stays in range.
            final int i = (int) ((depth == 0 ? (j == 0 ? 0.40f : 0.68f) : 0.55f) * (n - 1));
            final Vector3f t = new Vector3f(points.get(i + 1)).sub(points.get(i)).normalize();
            // Side direction across the local tangent; the small x offset keeps the normalize away
            // from a zero vector.
            final Vector3f side = new Vector3f(t).cross(
                    Mth.cos(phase + j * 2.4f), 0.0f, Mth.sin(phase + j * 2.4f)).add(1.0e-5f, 0.0f, 0.0f).normalize();
            final float s = j % 2 == 0 ? 1.0f : -1.0f;
            final Vector3f nh = new Vector3f(t).mul(0.8f).add(side.x * s * 0.55f,
                    side.y * s * 0.55f - 0.20f, side.z * s * 0.55f).normalize();
            // Child forks are 62% then 55% as long, start at 62% of the parent's radius there, and
            // get a new sway phase.
            grow(p, vc, points.get(i), nh,
                    length * (depth == 0 ? 0.62f : 0.55f), radii[i] * 0.62f, depth + 1,
                    time, phase * 1.9f + j + 1.3f, trail, light, overlay);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(BellowsEntity bellows) {
        // Same texture as the skin pass.
        return TEXTURE;
    }
}
