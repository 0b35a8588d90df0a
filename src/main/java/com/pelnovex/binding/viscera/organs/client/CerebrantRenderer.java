package com.pelnovex.binding.viscera.organs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.EyeballMesh;
import com.pelnovex.binding.viscera.organs.CerebrantEntity;
import com.pelnovex.binding.viscera.organs.CerebrantLegs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The cerebrant, drawn: a floating brain with its cerebellum, six long legs, a trailing nerve cord, a single eye on
 * the front of the lobe and glowing threads strung to its puppets. Casting brightens the glow layer and speeds the
 * impulses along the legs.
 */
public class CerebrantRenderer extends EntityRenderer<CerebrantEntity> {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/cerebrant.png");
    /** Emissive layer, drawn with {@code RenderType.eyes}. */
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/cerebrant_glow.png");

    // ---- UV rects (u0,v0,u1,v1) ----

    private static final float[] BRAIN = {0f, 0f, 1f, .5f};
    private static final float[] CEREBELLUM = {0f, .5f, .5f, .625f};
    private static final float[] NERVE = {.5f, .5f, .625f, 1f};
    private static final float[] CORD = {.625f, .5f, .75f, 1f};
    private static final float[] KNOT = {.75f, .5f, .875f, .625f};
    private static final float[] SCLERA = {0f, .625f, .25f, .75f};
    private static final float[] IRIS = {.25f, .625f, .375f, .75f};

    // ---- Silhouette: x = half-width, y = up, z = front ----

    private static final float BX = 0.44F;
    private static final float BY = 0.34F;
    private static final float BZ = 0.54F;
    // Hip points (right side), one row per leg pair.
    private static final float[][] HIPS = {
            {0.20F, -0.20F, 0.24F},
            {0.27F, -0.23F, 0.02F},
            {0.21F, -0.20F, -0.22F}};
    private static final float THIGH = 1.0F;
    private static final float SHIN = 1.95F;
    private static final float EYE_R = 0.15F;
    private static final float IRIS_ANGLE = 0.72F;
    private static final Vector3f UP = new Vector3f(0F, 1F, 0F);
    private static final Vector3f RIGHT = new Vector3f(1F, 0F, 0F);

    private final SoftMesh brain = new SoftMesh(22, 32);
    private final SoftMesh cerebellum = new SoftMesh(10, 16);

    public CerebrantRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.7F;
        this.shadowStrength = 0.6F;
    }

    @Override
    public void render(CerebrantEntity cere, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        float t = cere.tickCount + partialTicks;
        float phase = cere.getId() * 2.39996F; // golden-angle decorrelation between individuals
        float charge = cere.getCast(partialTicks);
        // death ramps from 0 to 1 over the first 20 ticks of dying.
        float death = cere.deathTime > 0 ? Math.min(1F, (cere.deathTime + partialTicks) / 20F) : 0F;
        float heading = Mth.rotLerp(partialTicks, cere.yBodyRotO, cere.yBodyRot);
        // Damage flash while hurt and while dying.
        int overlay = OverlayTexture.pack(0F, cere.hurtTime > 0 || cere.deathTime > 0);

        Vec3 ep = cere.getPosition(partialTicks);
        boolean cast = cere.shownCast() == 1;

        // ---- Body frame: heading, idle bob and casting tilt ----
        float nodX = 0.03F * Mth.sin(t * 0.11F + phase);
        // Dying lowers the body toward the ground.
        float lift = 1.22F * (1F - 0.72F * death);
        // Alive, the body floats at 1.22. Fully dead, it sinks to about 0.34.
        Vector3f bodyPos = new Vector3f(0F, lift + nodX, 0F);
        // Casting tilts the front up, more strongly for cast 1
        Frame frame = Frame.of(heading, cast ? 0.22F * charge : 0.06F * charge, bodyPos);

        // ---- Lobes: a breathing swell over fixed folds ----

        float swell = charge + 0.25F * Mth.sin(t * 0.3F + phase) * (1F - death);
        // The shape depends on swell and the body frame, which change every frame, so the mesh is
        // rebuilt here each time. Passing out's own components to place is fine: they are copied
        // into parameters before out is overwritten.
        brain.build((nx, ny, nz, out) -> {
            brainShape(nx, ny, nz, phase, swell, out);
            frame.place(out.x, out.y, out.z, out);
        });
        // The cerebellum reads ny as up, unlike brainShape. The groove term carves a 0.03 dip
        // along the midline of the upper half only, since max(0, ny) is zero below.
        cerebellum.build((nx, ny, nz, out) -> {
            // a separate small lobe tucked behind and below the brain
            out.set(nx * 0.25F, ny * 0.13F - 0.03F * (float) Math.exp(-((nx / 0.20F) * (nx / 0.20F)))
                    * Math.max(0F, ny), nz * 0.15F).mul(1F + 0.015F * swell);
            // The offset is body-local, 0.17 down and 0.33 back, so the lobe tilts and turns with
            // the brain.
            frame.place(out.x, out.y - 0.17F, out.z - 0.33F, out);
        });

        // ---- Geometry: pose straight from the simulated legs ----

        // The legs are rebuilt every frame over the live body frame.
        Leg[] legs = new Leg[6];
        for (int i = 0; i < legs.length; i++) {
            legs[i] = leg(cere, i, frame, ep, partialTicks, t, phase, charge, cast, death);
        }
        List<Vector3f> cord = cord(cere, frame, ep, partialTicks);
        List<List<Vector3f>> strings = strings(cere, bodyPos, ep, partialTicks);

        // ---- Skin layer ----

        PoseStack.Pose pose = poseStack.last();
        VertexConsumer grey = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        brain.draw(pose, grey, BRAIN, -1, packedLight, overlay);
        cerebellum.draw(pose, grey, CEREBELLUM, -1, packedLight, overlay);

        if (cord != null) {
            OrganMesh.tube(pose, grey, cord, cordRadii(cord.size()), 8, -1, packedLight, overlay, CORD);
            roots(pose, grey, cord, packedLight, overlay);
        }

        for (Leg leg : legs) {
            if (leg == null) continue;
            OrganMesh.tube(pose, grey, leg.points, leg.radii, 6, -1, packedLight, overlay, NERVE);
            // the knot: a small half-sphere at the knee
            poseStack.pushPose();
            poseStack.translate(leg.knee.x, leg.knee.y, leg.knee.z);
            EyeballMesh.cap(poseStack.last(), grey, UP, RIGHT, 0.045F, 0F, (float) Math.PI, 6, 10,
                    KNOT, false, -1, packedLight, overlay);
            poseStack.popPose();
            for (List<Vector3f> toe : leg.toes) {
                OrganMesh.tube(pose, grey, toe, TOE_RADII, 4, -1, packedLight, overlay,
                        NERVE[0], NERVE[1], NERVE[2], NERVE[1] + 0.05F);
            }
        }

        for (List<Vector3f> string : strings) {
            OrganMesh.tube(pose, grey, string, threadRadii(string.size()), 4, -1, packedLight, overlay, NERVE);
        }

        // ---- Eye: sclera ball, iris and the iris glow ----

        Vector3f gaze = eye(cere, frame, partialTicks);
        Vector3f sphere = frame.place(0F, -0.06F, 0.47F, new Vector3f());
        Vector3f right = new Vector3f(UP).cross(gaze);
        if (right.lengthSquared() < 1.0e-6F) right.set(1F, 0F, 0F);

        poseStack.pushPose();
        poseStack.translate(sphere.x, sphere.y, sphere.z);
        PoseStack.Pose eye = poseStack.last();
        EyeballMesh.cap(eye, grey, gaze, right, EYE_R, 0F, (float) Math.PI, 12, 20,
                SCLERA, false, -1, packedLight, overlay);
        // Each eye layer is a touch larger than the last (0.15, 0.1506, 0.1518), so the iris and
        // its glow sit just outside the sclera instead of z-fighting with it.
        EyeballMesh.cap(eye, grey, gaze, right, 0.1506F, 0F, IRIS_ANGLE, 3, 20,
                IRIS, true, -1, packedLight, overlay);
        float gleam = 1F - death;
        VertexConsumer iris = buffers.getBuffer(RenderType.eyes(GLOW));
        EyeballMesh.cap(eye, iris, gaze, right, 0.1518F, 0F, IRIS_ANGLE, 3, 20, IRIS, true,
                OrganMesh.grey((0.55F + 0.45F * charge) * gleam), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ---- Emissive skeins: the same geometry, glow layer, lit along the pulse ----

        float glow = (0.35F + 0.65F * charge + 0.12F * Mth.sin(t * 0.7F + phase)
                * Mth.sin(t * 0.23F)) * gleam;
        // The brain is drawn a second time into the emissive buffer at full brightness. glow spans
        // 0.35 at rest to 1.0 at full charge, ±0.12 flicker, and reaches zero at full death.
        brain.draw(pose, iris, BRAIN, OrganMesh.grey(glow), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY);

        // Full charge triples the speed of the leg impulses. The i and phase offsets keep the legs
        // and individuals out of step.
        float pulse = 1F + 2F * charge;
        for (int i = 0; i < legs.length; i++) {
            Leg leg = legs[i];
            if (leg == null) continue;
            float[] over = new float[leg.radii.length];
            // The glow tube is 8% wider, so it wraps the skin tube drawn earlier.
            for (int k = 0; k < over.length; k++) over[k] = leg.radii[k] * 1.08F;
            OrganMesh.tube(pose, iris, leg.points, over, 6,
                    impulses(leg.points.size(), t * 0.045F * pulse + i * 0.61F + phase * 0.37F,
                            false, 0.10F + 0.15F * charge, gleam),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, NERVE);
        }
        for (int i = 0; i < strings.size(); i++) {
            List<Vector3f> string = strings.get(i);
            float[] over = threadRadii(string.size());
            for (int k = 0; k < over.length; k++) over[k] *= 1.3F;
            OrganMesh.tube(pose, iris, string, over, 4,
                    impulses(string.size(), t * 0.06F + i * 0.33F, true, 0.35F, gleam),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, NERVE);
        }

        // The base renderer still runs, for its name tag handling.
        super.render(cere, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    /**
     * Warps a unit-sphere point {@code (nx, ny, nz)} into the brain's shape. Folds and hollows depend on the position
     * alone, so they stay fixed on the surface.
     */
    static void brainShape(float nx, float ny, float nz, float phase, float swell, Vector3f out) {
        float x = nx;
        float y = -nz; // up
        float z = ny;  // front
        float sx = x * BX;
        float sy = y * BY;
        float sz = z * BZ;

        // The underside is flattened to 74% of the height.
        if (y < 0) sy *= 0.74F;
        float front = Math.max(0F, z);
        // Toward the front, at z = 1, the width drops to 86% and the height to 90%.
        sx *= 1F - 0.14F * front * front;
        sy *= 1F - 0.10F * front * front * front;

        // Sillon central dorsal entre les hémisphères.
        float cx = x / 0.12F;
        float sulcus = (float) Math.exp(-(cx * cx)) * (float) Math.pow(Math.max(0F, y + 0.15F), 0.7) * 0.085F;
        // Renflement temporal, bas et sur les côtés.
        float ax = Math.abs(x);
        float dx = ax - 0.85F;
        float dy = y + 0.30F;
        float dz = z - 0.12F;
        float temporal = (float) Math.exp(-(dx * dx + dy * dy + dz * dz) / 0.10F) * 0.035F;
        // Scissure de Sylvius : gouttière latérale basse.
        float lat = (y + 0.02F - z * 0.35F) / 0.08F;
        float sylvian = (float) Math.exp(-(lat * lat)) * OrganMesh.smooth(0.60F, 0.85F, ax)
                * OrganMesh.smooth(-0.30F, 0.20F, z) * 0.02F;

        // Plis : ondulations figées sur la surface.
        float ridge = 0.011F * Mth.sin(9F * x + 4F * Mth.sin(6F * z + phase)) * Mth.sin(8F * z + 3F * y + phase * 0.7F);

        // The tiny epsilon keeps the centre point from dividing by zero.
        float r = Mth.sqrt(sx * sx + sy * sy + sz * sz) + 1.0e-9F;
        // Dividing by r makes the scale below move the point along its radius by exactly this many
        // units, whatever the radius.
        float total = (temporal + ridge - sulcus - sylvian) / r; // radial displacement
        float s = (1F + total) * (1F + 0.02F * swell);
        out.set(sx * s, sy * s, sz * s);
    }

    // ---- Leg geometry --------------------------------------------------------------------

    private static final float[] TOE_RADII = {0.010F, 0.007F, 0.002F};

    private Leg leg(CerebrantEntity cere, int i, Frame frame, Vec3 ep, float pt, float t, float phase,
                    float charge, boolean cast, float death) {
        Vec3 tip = cere.legs.foot(i, pt);
        if (tip == null) return null; // no foot this frame

        // Even legs sit on +x and odd legs on -x. Each pair shares one row of HIPS, so legs 0 and
        // 1 are the front pair.
        int side = i % 2 == 0 ? 1 : -1;
        float[] hip = HIPS[i / 2];
        Vector3f h = frame.place(side * hip[0], hip[1], hip[2], new Vector3f());
        // The foot is made relative to the interpolated entity position, which is the origin of
        // this pose stack.
        Vector3f foot = new Vector3f((float) (tip.x - ep.x), (float) (tip.y - ep.y), (float) (tip.z - ep.z));

        // ---- Pose overrides ----

        // The first pair reaches up and forward while casting cast 1.
        if (i < 2 && cast && charge > 0F) {
            foot.lerp(frame.place(side * 0.55F, 0.45F, 0.85F, new Vector3f()), charge);
        }
        // Only one leg of the first pair lashes, 0 or 1, picked by id parity. The swing peaks at
        // lashAnim 4 and returns to zero at 0 and 8. Above 8 the sine goes negative and max holds
        // it at zero.
        if (i == (cere.getId() & 1) && cere.lashAnim > 0) {
            float swing = Mth.sin((8F - cere.lashAnim + pt) / 8F * (float) Math.PI);
            foot.lerp(frame.place(side * 0.40F, 0.20F, 1.9F, new Vector3f()), Math.max(0F, swing));
        }
        // This override comes last, so curling while dying wins over casting and lashing.
        // pow(death, 0.7) front-loads it: death 0.5 gives 0.62.
        if (death > 0F) {
            // the legs curl up as it dies
            foot.lerp(frame.place(side * 0.90F, THIGH, hip[2] * 1.6F, new Vector3f()),
                    (float) Math.pow(death, 0.7));
        }

        // ---- IK chain: bend held OUT (the rest direction, turned to the live frame) ----

        Vector3f out = frame.turn(side, 0F, CerebrantLegs.REST_Z[i] * 0.5F, new Vector3f()).normalize();
        Vector3f knee = knee(h, foot, out);

        // thigh: slightly bowed upward
        List<Vector3f> pts = new ArrayList<>(14);
        for (int k = 0; k < 6; k++) {
            float u = k / 5F;
            pts.add(new Vector3f(h).lerp(knee, u).add(0F, 0.06F * Mth.sin((float) Math.PI * u), 0F));
        }

        // shin: bowed upward, with a slow sideways sway
        Vector3f dir = new Vector3f(foot).sub(knee);
        Vector3f wander = new Vector3f(dir).cross(UP);
        if (wander.lengthSquared() > 1.0e-8F) wander.normalize();
        float tremor = Mth.sin(phase + i * 1.7F + t * 0.02F);
        // The shin starts at k = 1 because the knee already closed the thigh. That gives 6 + 8 =
        // 14 points, matching the list capacity.
        for (int k = 1; k < 9; k++) {
            float u = k / 8F;
            float bulge = Mth.sin((float) Math.PI * u);
            pts.add(new Vector3f(knee).lerp(foot, u)
                    .add(wander.x * 0.05F * bulge * tremor, 0.08F * bulge, wander.z * 0.05F * bulge * tremor));
        }
        float[] radii = new float[pts.size()];
        for (int k = 0; k < radii.length; k++) {
            // The radius goes from 0.033 at the hip to about 0.017 at the foot.
            radii[k] = 0.026F * (1F - 0.60F * k / (radii.length - 1F)) + 0.007F; // taper toward the foot
        }

        // toes: three thin digits fanned around the last shin segment
        List<List<Vector3f>> toes = new ArrayList<>(3);
        // The toes fan from the second-to-last point, which is the start of the last shin segment.
        Vector3f last = new Vector3f(foot).sub(pts.get(pts.size() - 2)).normalize();
        for (int d = 0; d < 3; d++) {
            float a = phase + i * 1.7F + side + d * 2.1F;
            Vector3f spread = new Vector3f(Mth.cos(a) * 0.9F, 0F, Mth.sin(a) * 0.9F)
                    .add(last.x * 0.3F, last.y * 0.3F, last.z * 0.3F).normalize();
            List<Vector3f> toe = new ArrayList<>(3);
            toe.add(new Vector3f(pts.get(pts.size() - 2)).add(last.x * 0.02F, last.y * 0.02F, last.z * 0.02F));
            toe.add(new Vector3f(foot).add(spread.x * 0.05F, spread.y * 0.05F + 0.02F, spread.z * 0.05F));
            toe.add(new Vector3f(foot).add(spread.x * 0.13F, spread.y * 0.13F - 0.005F, spread.z * 0.13F));
            toes.add(toe);
        }

        return new Leg(pts, radii, knee, toes);
    }

    /** Two-bone solve (thigh 1.0, shin 1.95) for the knee, bending toward {@code out} and up. */
    private static Vector3f knee(Vector3f h, Vector3f foot, Vector3f out) {
        Vector3f ah = new Vector3f(foot).sub(h);
        float len = ah.length();
        // A foot sitting on the hip has no direction, so straight down is assumed.
        Vector3f dir = len < 1.0e-4F ? new Vector3f(0F, -1F, 0F) : ah.div(len);

        float L1 = THIGH;
        float L2 = SHIN;
        // The clamp keeps the triangle solvable: the shin minus the thigh is 0.95 and their sum is
        // 2.95. Out of range, the knee is solved for the clamped distance while the shin is still
        // drawn to the real foot, so the shin stretches or shrinks.
        float d = Mth.clamp(len, 0.97F, 2.949F);
        // This is the distance along dir from the hip to the knee's foot point, and b is the
        // knee's offset from that line. For d = 2.0, a = (1 - 3.8025 + 4) / 4 ≈ 0.30 and b ≈ 0.95.
        // At d = 2.949, b ≈ 0.04, so the leg is nearly straight.
        float a = (L1 * L1 - L2 * L2 + d * d) / (2F * d);
        float b = Mth.sqrt(Math.max(0F, L1 * L1 - a * a));

        Vector3f bend = new Vector3f(out).mul(0.35F).add(UP);
        // Dropping the part of bend along dir leaves it perpendicular to the hip-foot line. If it
        // was parallel, out is used instead.
        bend.sub(new Vector3f(dir).mul(bend.dot(dir)));
        if (bend.lengthSquared() < 1.0e-8F) bend.set(out);
        bend.normalize();

        return new Vector3f(h).add(dir.x * a + bend.x * b, dir.y * a + bend.y * b, dir.z * a + bend.z * b);
    }

    // ---- Cord & strings ------------------------------------------------------------------

    /** Body-local anchor + the 11 simulated cord points. */
    private List<Vector3f> cord(CerebrantEntity cere, Frame frame, Vec3 ep, float pt) {
        // Only the first point is tested. When it is present, all 11 are read.
        if (cere.cord.point(0, pt) == null) return null; // no cord this frame
        List<Vector3f> pts = new ArrayList<>(12);
        pts.add(frame.place(0F, -0.16F, -0.14F, new Vector3f())); // anchor under the back of the brain
        for (int i = 0; i < 11; i++) {
            Vec3 p = cere.cord.point(i, pt);
            pts.add(new Vector3f((float) (p.x - ep.x), (float) (p.y - ep.y), (float) (p.z - ep.z)));
        }
        return pts;
    }

    private static float[] cordRadii(int n) {
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            // For the 12-point cord, the radius goes from 0.070 to 0.028, and the tip is trimmed
            // by a further 0.010 to 0.018.
            radii[i] = 0.070F * (1F - 0.60F * i / (n - 1F)) - (i == n - 1 ? 0.010F : 0F);
        }
        return radii;
    }

    /**
     * Short branch roots on both sides of the cord, read off the evaluated points.
     */
    private static void roots(PoseStack.Pose pose, VertexConsumer buffer, List<Vector3f> cord, int light, int overlay) {
        float[] rootRadii = {0.012F, 0.008F, 0.003F};
        // Roots start at point 3, so the anchor and the two points nearest the body stay bare.
        // They stop one point early because each needs a neighbour on both sides.
        for (int i = 3; i < cord.size() - 1; i++) {
            Vector3f run = new Vector3f(cord.get(i + 1)).sub(cord.get(i - 1)).normalize();
            Vector3f side = new Vector3f(run).cross(UP);
            side.add(1.0e-5F, 0F, 0F).normalize(); // nudge so a vertical run still normalizes
            for (int s = -1; s <= 1; s += 2) {
                Vector3f at = cord.get(i);
                List<Vector3f> root = new ArrayList<>(3);
                root.add(new Vector3f(at));
                root.add(new Vector3f(at).add(side.x * s * 0.07F, -0.02F, side.z * s * 0.07F));
                root.add(new Vector3f(at).add(side.x * s * 0.12F - run.x * 0.03F, -0.07F - run.y * 0.03F,
                        side.z * s * 0.12F - run.z * 0.03F));
                OrganMesh.tube(pose, buffer, root, rootRadii, 4, -1, light, overlay, NERVE[0], NERVE[1], NERVE[2],
                        NERVE[1] + 0.03F);
            }
        }
    }

    /** Threads from the top of the brain to the eyes of up to three puppets. */
    private List<List<Vector3f>> strings(CerebrantEntity cere, Vector3f bodyPos, Vec3 ep, float pt) {
        List<List<Vector3f>> out = new ArrayList<>(3);
        // The origin is the untilted body centre plus 0.30 up in world space. The thread points
        // are made entity-relative below.
        Vec3 origin = ep.add(bodyPos.x, bodyPos.y + 0.30, bodyPos.z); // the top of the brain, where they're strung
        for (int i = 0; i < 3; i++) {
            Entity puppet = cere.puppet(i);
            if (puppet == null) continue;
            Vec3 eye = puppet.getEyePosition(pt);
            // Thread detail grows with length: a puppet 5 blocks away gives 16 points, bounded to
            // 8..28.
            int n = Mth.clamp((int) (origin.distanceTo(eye) * 2.0) + 6, 8, 28);
            List<Vector3f> pts = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                Vec3 p = CerebrantEntity.thread(origin, eye, k / (n - 1.0));
                pts.add(new Vector3f((float) (p.x - ep.x), (float) (p.y - ep.y), (float) (p.z - ep.z)));
            }
            out.add(pts);
        }
        return out;
    }

    private static float[] threadRadii(int n) {
        float[] radii = new float[n];
        // Threads thin from 0.018 at the brain to 0.010 at the puppet.
        for (int i = 0; i < n; i++) radii[i] = 0.018F - 0.008F * i / (n - 1F);
        return radii;
    }

    /**
     * The signal riding the nerves: a travelling gaussian in greyscale along the path. {@code base} is the resting
     * brightness, {@code alive} fades it all out.
     */
    private static int[] impulses(int n, float travel, boolean fromHead, float base, float alive) {
        int[] argb = new int[n];
        // For non-negative travel, pos runs over [-0.2, 1.2). At 0.2 outside the path, d ≈ 2.2 and
        // the gaussian is below 0.01, so the pulse is effectively gone between sweeps.
        float pos = (travel % 1.4F) - 0.2F; // sweep off-segment at both ends between pulses
        for (int i = 0; i < n; i++) {
            // Point 0 is the head end. When fromHead is false u is reversed, so with pos rising
            // the pulse climbs from the foot to the hip; with fromHead true it runs from the brain
            // toward the puppet.
            float u = fromHead ? i / (n - 1F) : 1F - i / (n - 1F);
            float d = (u - pos) / 0.09F;
            float v = (base + (1F - base) * (float) Math.exp(-(d * d))) * alive;
            argb[i] = OrganMesh.grey(v);
        }
        return argb;
    }

    // ---- Body frame ----------------------------------------------------------------------

    /** Gaze direction from the head yaw relative to the body and the pitch, both clamped; fixed pitch when dying. */
    private Vector3f eye(CerebrantEntity cere, Frame frame, float pt) {
        float yaw = Mth.wrapDegrees(Mth.rotLerp(pt, cere.yHeadRotO, cere.yHeadRot)
                - Mth.rotLerp(pt, cere.yBodyRotO, cere.yBodyRot));
        yaw = Mth.clamp(yaw, -40F, 40F) * Mth.DEG_TO_RAD;
        float pitch = Mth.clamp(Mth.lerp(pt, cere.xRotO, cere.getXRot()), -35F, 35F) * Mth.DEG_TO_RAD;
        // Here pitch is already in radians. The dying eye looks about 34° down.
        if (cere.deathTime > 0) pitch = 0.6F;
        return frame.turn(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch),
                new Vector3f()).normalize();
    }

    /** Body frame: a tilt about the body's x axis, then yaw about UP, then the body centre. */
    private record Frame(float c, float s, float tc, float ts, Vector3f center) {
        static Frame of(float yawDegrees, float pitchTilt, Vector3f center) {
            float a = yawDegrees * Mth.DEG_TO_RAD;
            // Negating the tilt makes a positive pitchTilt raise the front: a body-local z of 1
            // turns into y = sin(pitchTilt).
            return new Frame(Mth.cos(a), Mth.sin(a), Mth.cos(-pitchTilt), Mth.sin(-pitchTilt), center);
        }

        /** Body-local → rendered-world direction (no translation). */
        Vector3f turn(float x, float y, float z, Vector3f out) {
            float yy = y * tc - z * ts;
            float zz = y * ts + z * tc;
            // With no tilt, body-local front (0, 0, 1) maps to (-sin yaw, 0, cos yaw), the usual
            // entity facing for that yaw.
            return out.set(x * c - zz * s, yy, x * s + zz * c);
        }

        /** Body-local point → rendered-world position. */
        Vector3f place(float x, float y, float z, Vector3f out) {
            return turn(x, y, z, out).add(center);
        }
    }

    /**
     * Leg holds the 14 path points, a radius per point, the knee for the knot, and three 3-point
     * toes.
     */
    private record Leg(List<Vector3f> points, float[] radii, Vector3f knee, List<List<Vector3f>> toes) {
    }

    @Override
    public ResourceLocation getTextureLocation(CerebrantEntity cere) {
        return TEXTURE;
    }
}
