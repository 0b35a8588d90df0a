/*
 * Renders a many-globed entity in layered passes. render samples the body's interpolated state at
 * partial tick pt: globe positions, lid, burn, reach and gaze. It turns that state into offsets
 * from the entity's interpolated position and hands each layer to YogMesh or to the local quad
 * helpers, together with the camera offset in that same frame. The passes run in a fixed order:
 * opaque core, globe shells with eyes, additive eye glow, core glow, strands, gaze halos, floor
 * marks, then gaze beams. Lit parts take their light from light(), and strengths switch between
 * shader-pack and plain values through underPack and the paired constants.
 */
package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.yog.YogBody;
import com.pelnovex.binding.oldone.yog.YogShape;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the Yog: its core, the globes with their eyes, the strands, gaze
 * halos, floor markings and gaze beams. Geometry comes from {@link YogMesh}.
 * Everything is drawn relative to the entity position, with the camera offset
 * passed along for camera-facing parts.
 */
public class YogRenderer extends EntityRenderer<YogBody> {

    /**
     * Entity textures resolve through tex() into the gatekeeper folder of the binding namespace;
     * the clock face and hands below are built directly on a separate misc path.
     */
    static final ResourceLocation GLOBE        = tex("globe");
    static final ResourceLocation GLOBE_GLOW   = tex("globe_glow");
    static final ResourceLocation CORE         = tex("core");
    static final ResourceLocation CORE_GLOW_TEX = tex("core_glow");
    static final ResourceLocation GATE         = tex("gate");
    static final ResourceLocation ELSEWHERE    = tex("elsewhere");
    static final ResourceLocation BEAM         = tex("beam");
    static final ResourceLocation HALO         = tex("halo");
    static final ResourceLocation RING         = tex("ground_ring");
    static final ResourceLocation CLOCK = ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/oldone/rewind_clock.png");
    static final ResourceLocation HANDS = ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/oldone/rewind_hands.png");

    /** Gate band radii and half widths, and the gate disc radius, in blocks. */
    static final float[] BAND_R = { 12.0f, 10.5f, 9.0f };
    /**
     * Each band spans its radius plus or minus this half width, so the outer band covers 11.55 to
     * 12.45 blocks at full gate scale.
     */
    static final float   BAND_W = 0.45f;
    /**
     * Without a shader pack the halo ring spans 12.9 ± 1.6, which is 11.3 to 14.5 blocks; with one
     * it uses HALO_RING_W and spans 11.8 to 14.0.
     */
    static final float   HALO_R = 12.9f;
    static final float   HALO_W = 1.6f;
    static final float   DISC_R = 8.4f;
    /** Band colours and their v ranges on the gate texture; the halo's v range. */
    static final float[][] BAND_RGB = { { 0.66f, 0.42f, 1.0f }, { 1.0f, 0.78f, 0.34f }, { 0.45f, 0.78f, 1.0f } };
    /**
     * Each band reads one quarter-strip of the gate texture, and the halo reads the last quarter;
     * the core rings read the 0.85 to 0.90 slice inside the halo strip.
     */
    static final float[][] BAND_V   = { { 0.0f, 0.25f }, { 0.25f, 0.5f }, { 0.5f, 0.75f } };
    static final float[]   HALO_V   = { 0.75f, 1.0f };
    /** Iris cap angle on the globe and pupil size as a fraction of it. */
    static final float IRIS_A = 0.58f;
    /**
     * The pupil cap angle is IRIS_A times this, 0.58 × 0.42 ≈ 0.244 radians; a gazing eye uses
     * 0.24 instead, about 0.139 radians.
     */
    static final float PUPIL  = 0.42f;
    /** Texture regions for the core body and the keyhole. */
    static final float[] CORE_BODY = { 0f, 0f, 1f, 0.5f };
    static final float[] KEYHOLE = { 0f, 0.5f, 0.5f, 1f };
    /** Block light floors, the gate light strength and the light floor handed to the mesh. */
    static final int BODY_LIGHT  = 7;
    /**
     * light() never lets block light fall below these floors: globes get at least 7 and the core
     * at least 9, whatever the world light is.
     */
    static final int CORE_LIGHT  = 9;
    /**
     * Applied only when light() can find a direction to the gate; otherwise the strength passed on
     * is 0.
     */
    static final int GATE_LIGHT  = 4;
    static final int FLOOR_LIGHT = 3;
    static final float FACE_ALPHA = 0.20f;
    static final float RIM_GLOW   = 0.35f;
    static final float IRIS_OPEN = 1.5f;
    /**
     * Scales the pulsing core glow blob, which stays between 0.5 and 1.0 of this value.
     */
    static final float CORE_GLOW = 0.5f;
    /** The keyhole glows brighter than the rest of the core shell. */
    static final float KEYHOLE_GLOW = 0.8f;
    /**
     * The core ring strength is also multiplied by coreSize, so the rings dim as the core shrinks.
     */
    static final float CORE_RINGS = 0.6f;
    static final float STRANDS    = 0.6f;
    static final float FLOOR_RINGS = 0.8f;
    static final float CLOCK_GLOW = 0.4f;
    static final float BEAM_CORE = 0.8f;
    /** Strengths used under shader packs. */
    static final float HALO_A = 1.3f, HALO_B = 0.9f, HALO_C = 1.5f, HALO_BRIGHT = 1.0f;
    static final float DISC = 0.45f, HALO_RING = 0.35f, HALO_RING_W = 1.1f, BANDS = 0.75f, FLARE = 0.9f;
    /** Strengths used without shader packs. */
    static final float CLOCK_PLAIN = 0.55f;
    /**
     * Picked in place of the pack values by a pack test, as in gateState and halos.
     */
    static final float HALO_A_PLAIN = 1.5f, HALO_B_PLAIN = 1.6f, HALO_C_PLAIN = 1.7f, FLARE_PLAIN = 1.6f;

    public YogRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius leaves no ground shadow under the entity.
        this.shadowRadius = 0.0f;
    }

    /**
     * Builds the location binding:textures/entity/gatekeeper/<name>.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gatekeeper/" + name + ".png");
    }

    // ---- entry ----------------------------------------------------------------

    @Override
    public void render(YogBody yog, float yaw, float pt, PoseStack poses,
                       MultiBufferSource buffers, int packedLight) {
        // Nothing is drawn in mode 4.
        if (yog.mode() == 4) return;

        // The animation clock drives every phase, scroll and pulse below, so all passes stay in
        // step within one frame.
        double clock = yog.time(pt);
        Vec3 anchor = yog.getPosition(pt);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        // The camera position is made relative to the same anchor as the geometry, so
        // camera-facing parts can aim at it in the local frame.
        double cx = cam.x - anchor.x;
        double cy = cam.y - anchor.y;
        double cz = cam.z - anchor.z;
        boolean pack = Glow.pack();
        // One pose serves all passes; every vertex is an offset from the anchor under this
        // transform.
        PoseStack.Pose pose = poses.last();

        // Echo bodies do not schedule the gate.
        if (!yog.isEcho()) GateClient.gateLater(yog, pt);

        double coreSize = yog.coreSize(pt);
        Vec3 heartLocal = yog.centre(pt).subtract(anchor);
        Vec3 coreLocal = yog.coreCentre(pt).subtract(anchor);
        // A null gate centre makes light() add no gate direction, so echoes are lit only by world
        // light.
        Vec3 gateCentre = yog.isEcho() ? null : yog.gateCentre();

        // Below a size of 0.01 the core is skipped in both its opaque and glow passes.
        if (coreSize > 0.01) coreBody(yog, pose, buffers, anchor, coreLocal, coreSize, clock, cx, cy, cz, gateCentre);
        globes(yog, pose, buffers, pt, anchor, clock, cx, cy, cz, gateCentre, pack);
        glows(yog, pose, buffers, pt, anchor, clock, cx, cy, cz, pack);
        if (coreSize > 0.01) coreLight(yog, pose, buffers, coreLocal, coreSize, clock, cx, cy, cz, pack);
        strands(yog, pose, buffers, pt, anchor, heartLocal, coreLocal, coreSize, clock, cx, cy, cz, pack);
        halos(yog, pose, buffers, pt, anchor, clock, cx, cy, cz, pack);
        if (!yog.isEcho()) floor(yog, pose, buffers, pt, anchor, clock, pack);
        beams(yog, pose, buffers, pt, anchor, clock, cx, cy, cz, pack);

        // Lets the base entity renderer do its own work after the custom passes, such as the name
        // tag.
        super.render(yog, yaw, pt, poses, buffers, packedLight);
    }

    // ---- lighting ----------------------------------------------------------------

    /** Block and sky light at a point, block light raised to a floor, plus a
        direction toward the gate when there is one. */
    static YogMesh.Light light(Level level, Vec3 world, @Nullable Vec3 gate, int blockFloor) {
        // BlockPos.containing floors each coordinate, so a point at y = 64.9 samples block y = 64.
        BlockPos pos = BlockPos.containing(world);
        // For example, world block light 2 with a floor of 7 gives 7, while 12 stays 12; sky light
        // gets no floor.
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), blockFloor);
        int sky = level.getBrightness(LightLayer.SKY, pos);
        double lx = 0, ly = 0, lz = 0;
        int strength = 0;
        if (gate != null) {
            double dx = gate.x - world.x, dy = gate.y - world.y, dz = gate.z - world.z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A point within 0.001 of the gate has no usable direction, so the direction and
            // strength stay zero rather than dividing by a near-zero length.
            if (len > 1.0e-3) {
                lx = dx / len; ly = dy / len; lz = dz / len;
                strength = GATE_LIGHT;
            }
        }
        return new YogMesh.Light(block, sky, lx, ly, lz, strength, FLOOR_LIGHT);
    }

    /** The given strength under shader packs, full strength otherwise. */
    static float underPack(float authored, boolean pack) { return pack ? authored : 1.0f; }

    // ---- the gate ----------------------------------------------------------------

    /** Gate size and brightness for the current mode and mode age; the
        brightness includes the flare. */
    static float[] gateState(YogBody yog, float pt, boolean pack) {
        // Returns { scale, brightness }; gate() skips drawing once either drops to 0.01 or below.
        float age = yog.modeAge(pt);
        float scale = 1.0f;
        float glare = 1.0f;
        switch (yog.mode()) {
            case 0 -> {
                // Mode 0 opens the gate over an age of 40. Glare is a 0.4 base rising with the
                // opening, plus two triangular peaks: one of height 1.6 centred at age 60 (zero
                // outside 30 to 90) and one of 0.6 centred at 160 (zero outside 130 to 190). At
                // age 75 the first peak adds 1.6 × (1 − 15/30) = 0.8.
                float open = (float) YogShape.ease(age / 40.0f);
                scale = open;
                glare = 0.4f + 0.6f * open
                        + 1.6f * (float) Math.max(0.0, 1.0 - Math.abs(age - 60.0f) / 30.0)
                        + 0.6f * (float) Math.max(0.0, 1.0 - Math.abs(age - 150.0f - 10.0f) / 30.0);
            }
            case 2 -> {
                // Mode 2 shrinks the gate with an ease over ages 100 to 130 and brightens it by up
                // to 1.5 from age 95; from age 130 on the scale is forced to 0.
                scale = 1.0f - (float) YogShape.ease((age - 100.0f) / 30.0f);
                glare = 1.0f + 1.5f * (float) YogShape.ease((age - 95.0f) / 30.0f);
                if (age >= 130.0f) scale = 0.0f;
            }
            case 3 -> {
                // Mode 3 lowers the scale by 0.75 times an ease starting at age 50, and dims the
                // glare by an ease starting at age 40.
                scale = 1.0f - 0.75f * (float) YogShape.ease((age - 50.0f) / 70.0f);
                glare = 1.0f - (float) YogShape.ease((age - 40.0f) / 80.0f);
            }
            case 4 -> {
                scale = 0.0f;
                glare = 0.0f;
            }
            default -> { }
        }
        // The flare multiplies the glare: with flare 0.5 it is 1 + 0.9 × 0.5 = 1.45 under a pack,
        // and 1 + 1.6 × 0.5 = 1.8 without one.
        return new float[] { scale, glare * (1.0f + (pack ? FLARE : FLARE_PLAIN) * yog.flare(pt)) };
    }

    /** Draws the gate disc, the halo ring around it and the three spinning
        bands, scaled and brightened by {@link #gateState}. */
    static void gate(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers,
                     float pt, Vec3 anchor, boolean pack) {
        float[] state = gateState(yog, pt, pack);
        float scale = state[0];
        float glare = state[1];
        if (scale <= 0.01f || glare <= 0.01f) return;
        // All gate geometry is centred here, relative to the anchor.
        Vec3 origin = yog.gateCentre().subtract(anchor);
        Vec3 n = yog.gateDir();
        // u is world up and v is horizontal and perpendicular to the horizontal part of the gate
        // direction, so the disc and rings stand upright and face along that direction.
        double ux = 0, uy = 1, uz = 0;
        double vx = -n.z, vy = 0, vz = n.x;
        double t = yog.time(pt);

        VertexConsumer elsewhere = buffers.getBuffer(Glow.type(ELSEWHERE));
        // Each layer gets its pack strength times the combined glare from gateState.
        float discS = underPack(DISC, pack) * glare;
        float ringS = underPack(HALO_RING, pack) * glare;
        float bandS = underPack(BANDS, pack) * glare;
        float ringW = pack ? HALO_RING_W : HALO_W;
        // Forty segments; the disc texture scrolls slowly with the clock.
        YogMesh.disc(pose, elsewhere, origin.x, origin.y, origin.z, ux, uy, uz, vx, vy, vz,
                DISC_R * scale, 40, (float) (t * 0.0025), new float[] { 0, 0, 1, 1 },
                0.55f * discS, 0.42f * discS, 0.80f * discS, FLARE, pack);

        VertexConsumer gate = buffers.getBuffer(Glow.type(GATE));
        // Halo ring around the disc.
        YogMesh.ring(pose, gate, origin.x, origin.y, origin.z, ux, uy, uz, vx, vy, vz,
                (HALO_R - ringW) * scale, (HALO_R + ringW) * scale, 64, 8.0f,
                (float) (t * 0.001), HALO_V[0], HALO_V[1],
                0.50f * ringS, 0.30f * ringS, 0.85f * ringS, 0.8f, pack);
        // Three bands, each turned by the body's spin state.
        for (int b = 0; b < 3; b++) {
            // Spin is interpolated between the previous and current tick values so the bands turn
            // smoothly between ticks.
            float spin = Mth.lerp(pt, yog.spinO[b], yog.spin[b]);
            float[] c = BAND_RGB[b];
            // The spoke count keeps spokes about 3.6 blocks apart along each band: round(2π × 12 /
            // 3.6) = 21, round(2π × 10.5 / 3.6) = 18, and round(2π × 9 / 3.6) = 16.
            float spokes = Math.round(BAND_R[b] * 2 * (float) Math.PI / 3.6f);
            YogMesh.ring(pose, gate, origin.x, origin.y, origin.z, ux, uy, uz, vx, vy, vz,
                    (BAND_R[b] - BAND_W) * scale, (BAND_R[b] + BAND_W) * scale, 72, spokes, spin,
                    BAND_V[b][0], BAND_V[b][1], c[0] * bandS, c[1] * bandS, c[2] * bandS, 1.0f, pack);
        }
    }

    // ---- body, globes, core ----------------------------------------------------------------

    private void coreBody(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers,
                          Vec3 anchor, Vec3 coreLocal, double coreSize, double clock,
                          double cx, double cy, double cz, @Nullable Vec3 gate) {
        // At 0.98 of the core radius the opaque body sits just inside the glow blob drawn at 0.99
        // in coreLight.
        double r = 3.0 * coreSize * 0.98;
        // The no-cull cutout type draws both faces and cuts out transparent texels.
        VertexConsumer core = buffers.getBuffer(RenderType.entityCutoutNoCull(CORE));
        // Lit with light sampled at the core's world position, raised to at least CORE_LIGHT.
        YogMesh.Shade opaque = YogMesh.Shade.flat(1, 1, 1, 1,
                light(yog.level(), coreLocal.add(anchor), gate, CORE_LIGHT));

        // Just a central orb
        YogMesh.cap(pose, core, coreLocal.x, coreLocal.y, coreLocal.z, r,
                0, 1, 0, 1, 0, 0, 0, Math.PI, 12, 18,
                CORE_BODY, false, (float) (clock * 0.0012), 0f, cx, cy, cz, opaque);

        // The keyhole, on the front pole, turning slowly.
        Vec3 k = yog.front();
        double spin = clock * 0.004;
        // A fallback reference is used when the front is within about 18° of vertical, where
        // projecting world up would leave almost nothing to normalise.
        Vec3 ref = Math.abs(k.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // tu is the reference with its component along the front removed; tv completes the tangent
        // frame. Rotating tu by spin in that plane turns the keyhole once every 2π / 0.004 ≈ 1571
        // clock units.
        Vec3 tu = ref.subtract(k.scale(ref.dot(k))).normalize();
        Vec3 tv = k.cross(tu);
        Vec3 su = tu.scale(Math.cos(spin)).add(tv.scale(Math.sin(spin)));
        // At 1.012 times the body radius the keyhole sits just above the body shell. It spans
        // angles 0 to 0.62 from the front pole.
        YogMesh.cap(pose, core, coreLocal.x, coreLocal.y, coreLocal.z, r * 1.012,
                k.x, k.y, k.z, su.x, su.y, su.z, 0, 0.62, 3, 20, KEYHOLE,
                true, 0f, 0f, cx, cy, cz, opaque);
    }

    private void coreLight(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers,
                           Vec3 coreLocal, double coreSize, double clock,
                           double cx, double cy, double cz, boolean pack) {
        // This r has no 0.98 factor, so the glow blob at r × 0.99 lies just outside the opaque
        // body at 0.98.
        double r = 3.0 * coreSize;
        // The pulse swings between 0.5 and 1.0, with a period of 2π / 0.09 ≈ 70 clock units.
        float pulse = 0.75f + 0.25f * Mth.sin((float) clock * 0.09f);
        // The eyes render type draws with additive blending and ignores world light.
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(CORE_GLOW_TEX));
        float blobStr = pulse * CORE_GLOW;
        YogMesh.cap(pose, glow, coreLocal.x, coreLocal.y, coreLocal.z, r * 0.99,
                0, 1, 0, 1, 0, 0, 0, Math.PI, 12, 18,
                CORE_BODY, false, (float) (clock * 0.0012), 0f, 0, 0, 0,
                YogMesh.Shade.glow(blobStr, blobStr, blobStr, 1.0f, pack));
        // This must build the same front frame and spin as coreBody, or the glowing keyhole would
        // drift away from the opaque one.
        Vec3 kf = yog.front();
        double spin = clock * 0.004;
        Vec3 ref = Math.abs(kf.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 tu = ref.subtract(kf.scale(ref.dot(kf))).normalize();
        Vec3 tv = kf.cross(tu);
        Vec3 su = tu.scale(Math.cos(spin)).add(tv.scale(Math.sin(spin)));
        // The keyhole glow pulses in step with the blob, between 0.8 × 0.7 = 0.56 and 0.8.
        float keyStr = KEYHOLE_GLOW * (0.85f + 0.15f * Mth.sin((float) clock * 0.09f));
        // r × 0.98 × 1.016 ≈ 2.987 × coreSize, just outside the opaque keyhole at about 2.975 ×
        // coreSize.
        YogMesh.cap(pose, glow, coreLocal.x, coreLocal.y, coreLocal.z, r * 0.98 * 1.016,
                kf.x, kf.y, kf.z, su.x, su.y, su.z, 0, 0.62, 3, 20, KEYHOLE,
                true, 0f, 0f, cx, cy, cz, YogMesh.Shade.glow(keyStr, keyStr, keyStr, 1.0f, pack));
        VertexConsumer rings = buffers.getBuffer(Glow.type(GATE));
        for (int i = 0; i < 2; i++) {
            // Each ring keeps a fixed tilt and turns around the vertical.
            double tilt = i == 0 ? 1.15 : 0.45;
            // The two rings turn in opposite directions at different rates, and the second starts
            // 2 radians ahead.
            double ph = clock * (i == 0 ? 0.011 : -0.016) + i * 2.0;
            // rn is the ring normal, tilted from vertical by tilt and swung around the vertical by
            // ph. ru lies in the same vertical plane and is perpendicular to rn, and rv completes
            // the basis the ring is laid out in.
            Vec3 rn = new Vec3(Math.sin(tilt) * Math.cos(ph), Math.cos(tilt), Math.sin(tilt) * Math.sin(ph));
            Vec3 ru = new Vec3(Math.cos(tilt) * Math.cos(ph), -Math.sin(tilt), Math.cos(tilt) * Math.sin(ph));
            Vec3 rv = rn.cross(ru);
            // At coreSize 1, r = 3, so the radii are 4.35 and 4.86, each with a half width of
            // 0.09.
            double radius = r * (i == 0 ? 1.45 : 1.62);
            float ringStr = underPack(CORE_RINGS, pack) * (float) coreSize;
            YogMesh.ring(pose, rings, coreLocal.x, coreLocal.y, coreLocal.z, ru.x, ru.y, ru.z, rv.x, rv.y, rv.z,
                    radius - 0.09 * coreSize, radius + 0.09 * coreSize, 56, 6,
                    (float) (clock * 0.03), HALO_V[0] + 0.10f, HALO_V[0] + 0.15f,
                    1.0f * ringStr, 0.8f * ringStr, 0.36f * ringStr, 1.0f, pack);
        }
    }

    private void globes(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers, float pt,
                        Vec3 anchor, double clock, double cx, double cy, double cz,
                        @Nullable Vec3 gate, boolean pack) {
        // Pass one: the lit shell of each globe, with its eye on top.
        VertexConsumer inflate = buffers.getBuffer(GateRenderTypes.bubble(GLOBE));
        // Scratch colour that Glow.hsv overwrites for each globe before it is used.
        float[] rim = new float[3];
        Level level = yog.level();
        // Globes with a radius under 0.05 are skipped here and in every later per-globe pass.
        for (int i = 0; i < 12; i++) {
            double r = yog.globeRadius(i, pt);
            if (r < 0.05) continue;
            Vec3 g = yog.globe(i, pt).subtract(anchor);
            // Hue steps of 0.083 spread the twelve globes across nearly one full unit of hue, and
            // the whole set drifts slowly with the clock.
            Glow.hsv((float) (i * 0.083 + clock * 0.0007), 0.22f, 1.0f, rim);
            YogMesh.Light shine = light(level, g.add(anchor), gate, BODY_LIGHT);
            // Even globes swirl one way and odd ones the other; the roll adds a wobble of at most
            // ±0.02.
            float curve = (float) (clock * 0.0009 * (i % 2 == 0 ? 1 : -1) + i * 0.17);
            float roll = (float) (0.02 * Math.sin(clock * 0.01 + i));
            YogMesh.cap(pose, inflate, g.x, g.y, g.z, r, 0, 1, 0, 1, 0, 0, 0, Math.PI,
                    12, 16, YogMesh.SKIN, false, curve, roll,
                    cx, cy, cz, new YogMesh.Shade(rim[0], rim[1], rim[2], 0.85f,
                            1.1f, 0.20f, 0.80f, 0.90f, false, shine, false));
            // Each eye goes into the same buffer right after its shell, so it stacks on top of
            // that globe.
            eye(yog, pose, inflate, i, g, r, pt, rim, cx, cy, cz, shine);
        }

        // Pass two: an additive rim over every shell.
        VertexConsumer rimGlow = buffers.getBuffer(RenderType.eyes(GLOBE));
        for (int i = 0; i < 12; i++) {
            double r = yog.globeRadius(i, pt);
            if (r < 0.05) continue;
            Vec3 g = yog.globe(i, pt).subtract(anchor);
            // Hue, curve and roll must match pass one exactly, so each rim lines up with its
            // shell.
            Glow.hsv((float) (i * 0.083 + clock * 0.0007), 0.22f, 1.0f, rim);
            float curve = (float) (clock * 0.0009 * (i % 2 == 0 ? 1 : -1) + i * 0.17);
            float roll = (float) (0.02 * Math.sin(clock * 0.01 + i));
            YogMesh.cap(pose, rimGlow, g.x, g.y, g.z, r * 1.002, 0, 1, 0, 1, 0, 0, 0, Math.PI,
                    8, 12, YogMesh.SKIN, false, curve, roll, cx, cy, cz,
                    new YogMesh.Shade(rim[0], rim[1], rim[2], 0f, RIM_GLOW, 1f, 0f, 0f, false, null, pack));
        }
    }

    /** One eye over a globe shell: iris, pupil and the two lids, all opened by
        the globe's lid state. */
    private void eye(YogBody yog, PoseStack.Pose pose, VertexConsumer exterior,
                     int i, Vec3 g, double r, float pt, float[] rim,
                     double cx, double cy, double cz, YogMesh.Light shine) {
        Vec3 look = look(yog, i, pt, g);
        // A different reference is used when the look is near vertical, to avoid a degenerate
        // projection.
        Vec3 up = Math.abs(look.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 lu = up.subtract(look.scale(up.dot(look))).normalize();
        // Lid openness is interpolated between ticks; iris alpha follows it from 0.10 when lid is
        // 0 to 0.95 when lid is 1.
        float lid = Mth.lerp(pt, yog.lidO[i], yog.lid[i]);
        float[] c = YogShape.iris(i);
        // A gazing eye narrows its pupil.
        float pupil = (yog.gazer(0) == i || yog.gazer(1) == i) ? 0.24f : PUPIL;
        // Layering by radius keeps the parts in order: iris at 1.004, pupil at 1.008, lower lid at
        // 1.020 and upper lid at 1.025 of the globe radius.
        YogMesh.cap(pose, exterior, g.x, g.y, g.z, r * 1.004, look.x, look.y, look.z,
                lu.x, lu.y, lu.z, 0, IRIS_A, 3, 16, YogMesh.IRIS,
                true, 0f, 0f, cx, cy, cz,
                YogMesh.Shade.flat(c[0], c[1], c[2], 0.10f + 0.85f * lid, shine));
        YogMesh.cap(pose, exterior, g.x, g.y, g.z, r * 1.008, look.x, look.y, look.z,
                lu.x, lu.y, lu.z, 0, IRIS_A * pupil, 2, 16,
                YogMesh.BLACK, true, 0f, 0f, cx, cy, cz,
                YogMesh.Shade.flat(1, 1, 1, 0.12f + 0.83f * lid, shine));
        // Lid caps close from just past a right angle down to their open rims.
        double upper = Mth.lerp(lid, 1.6707964f, 0.52f);
        double lower = Mth.lerp(lid, 1.6707964f, 0.7f);
        YogMesh.Shade faceShine = new YogMesh.Shade(rim[0], rim[1], rim[2], 0.75f, 0.8f,
                0.5f, 0.45f, 0.50f, false, shine, false);
        YogMesh.cap(pose, exterior, g.x, g.y, g.z, r * 1.025, lu.x, lu.y, lu.z,
                look.x, look.y, look.z, 0, upper, 4, 16,
                YogMesh.LID, false, 0f, 0f, cx, cy, cz, faceShine);
        YogMesh.cap(pose, exterior, g.x, g.y, g.z, r * 1.020, -lu.x, -lu.y, -lu.z,
                look.x, look.y, look.z, 0, lower, 4, 16,
                YogMesh.LID, false, 0f, 0f, cx, cy, cz, faceShine);
    }

    /** The globe's interpolated look direction, or outward from the body centre
        when it has none. */
    static Vec3 look(YogBody yog, int i, float pt, Vec3 g) {
        // The look is interpolated between ticks, like the other per-globe state.
        Vec3 v = yog.look[i];
        Vec3 prev = yog.lookO[i];
        Vec3 l = prev.lerp(v, pt);
        if (l.lengthSqr() < 1.0e-4) {
            // centre minus position is the body centre in anchor-local terms, so this points from
            // the centre out through the globe.
            l = g.subtract(yog.centre(pt).subtract(yog.getPosition(pt)));
        }
        // If the globe also sits at the centre, +x is used so the caller always gets a unit
        // vector.
        return l.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    // ---- eye glow ----------------------------------------------------------------

    private void glows(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers, float pt,
                       Vec3 anchor, double clock, double cx, double cy, double cz, boolean pack) {
        VertexConsumer eyes = buffers.getBuffer(RenderType.eyes(GLOBE_GLOW));
        for (int i = 0; i < 12; i++) {
            double r = yog.globeRadius(i, pt);
            float burn = Mth.lerp(pt, yog.burnO[i], yog.burn[i]);
            float lid = Mth.lerp(pt, yog.lidO[i], yog.lid[i]);
            // Skipped when the product of burn and lid is tiny: burn 1 with lid 0.01 gives 0.01,
            // so nothing is drawn.
            if (r < 0.05 || burn * lid < 0.02f) continue;
            Vec3 g = yog.globe(i, pt).subtract(anchor);
            Vec3 look = look(yog, i, pt, g);
            Vec3 up = Math.abs(look.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            Vec3 lu = up.subtract(look.scale(up.dot(look))).normalize();
            float[] c = YogShape.iris(i);
            // Burning eyes shift from their iris colour toward gold.
            float gold = Mth.clamp(burn - 0.45f, 0, 1);
            float glow = Math.min(1, burn) * lid * Mth.lerp(gold, IRIS_OPEN, HALO_BRIGHT);
            float br = Mth.lerp(gold, c[0], 1.0f) * glow;
            float bgc = Mth.lerp(gold, c[1], 0.8f) * glow;
            float bb = Mth.lerp(gold, c[2], 0.35f) * glow;
            // The glow covers the iris ring between the pupil and the iris edge.
            YogMesh.cap(pose, eyes, g.x, g.y, g.z, r * 1.012, look.x, look.y, look.z,
                    lu.x, lu.y, lu.z, IRIS_A * ((yog.gazer(0) == i || yog.gazer(1) == i) ? 0.24f : PUPIL), IRIS_A, 2, 16, YogMesh.IRIS,
                    true, 0f, 0f, cx, cy, cz, YogMesh.Shade.glow(br, bgc, bb, 1.0f, pack));
        }
    }

    // ---- strands ----------------------------------------------------------------

    /** A beam from the body centre to each globe that is reaching, and a wide
        one to the core while it sinks. */
    private void strands(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers, float pt,
                         Vec3 anchor, Vec3 heartLocal, Vec3 coreLocal, double coreSize,
                         double clock, double cx, double cy, double cz, boolean pack) {
        // The buffer is fetched lazily, only when at least one strand is drawn.
        VertexConsumer beam = null;
        for (int i = 0; i < 12; i++) {
            float k = Mth.lerp(pt, yog.reachO[i], yog.reach[i]);
            if (k < 0.03f) continue;
            if (yog.globeRadius(i, pt) < 0.2) continue;
            if (beam == null) beam = buffers.getBuffer(Glow.type(BEAM));
            Vec3 g = yog.globe(i, pt).subtract(anchor);
            float[] c = YogShape.iris(i);
            // Alpha rises with reach and caps at 0.75: reach 0.5 gives 0.525, and any reach of
            // 0.714 or more gives 0.75.
            float a = Math.min(1f, k * 1.4f) * 0.75f;
            float comp = underPack(STRANDS, pack);
            float sr = 0.06f + 0.05f * k;
            // Two colour stops: the iris colour, and the same colour mixed 40% toward white.
            YogMesh.beam(pose, beam, heartLocal.x, heartLocal.y, heartLocal.z,
                    g.x, g.y, g.z, sr, 16, (float) (-clock * 0.12),
                    new float[][] {
                            { c[0] * comp, c[1] * comp, c[2] * comp },
                            { (c[0] * 0.6f + 0.4f) * comp, (c[1] * 0.6f + 0.4f) * comp, (c[2] * 0.6f + 0.4f) * comp },
                    }, a, cx, cy, cz, pack);
        }
        // The core beam, fading in with the core's sink.
        double sink = yog.coreSink(pt);
        if (sink > 0.02 && coreSize > 0.01) {
            if (beam == null) beam = buffers.getBuffer(Glow.type(BEAM));
            // The core beam reaches full alpha at a sink of 0.667.
            float a = (float) Math.min(1.0, sink * 1.5);
            float comp = underPack(STRANDS, pack);
            YogMesh.beam(pose, beam, heartLocal.x, heartLocal.y, heartLocal.z,
                    coreLocal.x, coreLocal.y, coreLocal.z, 0.26f, 20, (float) (-clock * 0.3),
                    new float[][] { { 1.0f * comp, 0.85f * comp, 0.45f * comp }, { 1.0f * comp, 0.95f * comp, 0.8f * comp } }, a, cx, cy, cz, pack);
        }
    }

    // ---- gaze halos ----------------------------------------------------------------

    private void halos(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers, float pt,
                       Vec3 anchor, double clock, double cx, double cy, double cz, boolean pack) {
        // Halos appear only while the body is gazing in mode 1.
        if (!yog.gazing() || yog.mode() != 1) return;
        float ga = yog.gazeAge(pt);
        float flareHalo = pack ? HALO_A : HALO_A_PLAIN;
        float flareHuge = pack ? HALO_B : HALO_B_PLAIN;
        float flareSun = pack ? HALO_C : HALO_C_PLAIN;
        VertexConsumer halo = null;
        for (int k = 0; k < 2; k++) {
            int gi = yog.gazer(k);
            // A gazer value of 255 is skipped.
            if (gi == 255) { continue; }
            double r = yog.globeRadius(gi, pt);
            Vec3 g = yog.globe(gi, pt).subtract(anchor);
            float size, cr, cg, cb;
            if (ga < 30) {                                       // gather: swell and brighten
                // Over a gaze age of 0 to 30 the halo swells; at age 15 with a pack its half-size
                // is r × (1.3 + 0.9 × 0.5) = 1.75r. The flicker stays between 0.6 and 1.0 and
                // speeds up as gather grows.
                float gather = ga / 30f;
                float flicker = 0.8f + 0.2f * Mth.sin(ga * (0.6f + gather));
                size = (float) (r * (flareHalo + flareHuge * gather));
                float bright = gather * flicker * HALO_BRIGHT;
                cr = 1f * bright; cg = 0.78f * bright; cb = 0.30f * bright;
            } else if (ga < 80) {                                // hold: fixed size and colour
                // From age 30 to 80 the halo holds a half-size of 1.5r with a pack or 1.7r without
                // one; from age 80 on none is drawn.
                size = (float) (r * flareSun);
                cr = 0.95f; cg = 0.85f; cb = 0.60f;
            } else {
                continue;
            }
            if (halo == null) halo = buffers.getBuffer(Glow.type(HALO));
            billboard(halo, pose, g, size, cx, cy, cz, cr, cg, cb, 1.0f, pack);
        }
    }

    /** Quad centred on `at`, facing the camera. */
    private static void billboard(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, float half,
                                  double cx, double cy, double cz,
                                  float r, float g, float b, float a, boolean pack) {
        // Billboard toward the camera from the quad centre.
        Vec3 toCam = new Vec3(cx - at.x, cy - at.y, cz - at.z);
        // Nothing is drawn when the camera sits at the centre, since no facing direction exists.
        if (toCam.lengthSqr() < 1.0e-4) return;
        toCam = toCam.normalize();
        Vec3 right = toCam.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product with world up vanish, so +x is used
        // as the right axis instead.
        if (right.lengthSqr() < 1.0e-4) right = new Vec3(1, 0, 0);
        right = right.normalize().scale(half);
        Vec3 up = right.cross(toCam).normalize().scale(half);

        // Corners run top-left, top-right, bottom-right, bottom-left to match the uv order, giving
        // a square of side 2 × half.
        Vec3[] c = {
                at.subtract(right).add(up), at.add(right).add(up),
                at.add(right).subtract(up), at.subtract(right).subtract(up)
        };
        float[][] uv = { {0, 0}, {1, 0}, {1, 1}, {0, 1} };
        for (int i = 0; i < 4; i++) {
            Glow.vertex(vc, pose, (float) c[i].x, (float) c[i].y, (float) c[i].z,
                    r, g, b, a, uv[i][0], uv[i][1], pack);
        }
    }

    // ---- floor markings ----------------------------------------------------------------

    /** Flat markings on the floor: a ring at the swoop spot, a ring under the
        core while it emerges, and the clock face with its hands during action 4. */
    private void floor(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers, float pt,
                       Vec3 anchor, double clock, boolean pack) {
        Vec3 heart = yog.heart();
        // Floor marks need a heart position and mode 1.
        if (heart == null || yog.mode() != 1) return;
        float ringStr = underPack(FLOOR_RINGS, pack);
        // Swoop ring: fades in while shrinking, then fades out.
        float sa = yog.swoopAge(pt);
        if (sa >= 0 && sa < 90) {
            // The swoop ring fades in over ages 0 to 40, then out from 40 to 90; at age 65, k = 1
            // − 25/50 = 0.5. Meanwhile its radius shrinks from 8 to 6.2 by age 40, and it sits
            // 0.07 above the spot.
            float k = sa < 40 ? sa / 40f : 1f - (sa - 40f) / 50f;
            Vec3 foot = yog.swoopSpot().subtract(anchor).add(0, 0.07, 0);
            float r = 8.0f - 1.8f * Math.min(1f, sa / 40f);
            float st = k * ringStr;
            flat(buffers.getBuffer(Glow.type(RING)), pose, foot, r, (float) (clock * 0.01),
                    0.7f * st, 0.45f * st, 1.0f * st, 1.0f, pack);
        }
        // Core ring: fades in, pulses, then fades out.
        float ca = yog.coreAge(pt);
        if (ca >= 0 && ca < 180) {
            // The core ring ramps up over ages 0 to 30, pulses between 0.3 and 1.0 until 150, then
            // fades linearly to 0 at 180.
            float k = ca < 30 ? ca / 30f : ca > 150 ? 1f - (ca - 30f - 120f) / 30f : 0.65f + 0.35f * Mth.sin(ca * 0.25f);
            Vec3 cc = yog.coreCentre(pt);
            // It takes the core's horizontal position but the heart's height.
            Vec3 foot = new Vec3(cc.x, heart.y + 0.07, cc.z).subtract(anchor);
            float st = k * ringStr;
            flat(buffers.getBuffer(Glow.type(RING)), pose, foot, 4.6f, (float) (-clock * 0.02),
                    1.0f * st, 0.78f * st, 0.36f * st, 1.0f, pack);
        }
        // Clock face with hands turning backwards, faster as the action goes on.
        if (yog.action() == 4) {
            float a = yog.actionAge(pt);
            if (a >= 0 && a < 66) {
                // The fade eases in over ages 0 to 18, holds, and drops linearly to 0 between ages
                // 60 and 66.
                float fade = a < 60 ? (float) YogShape.ease(a / 18.0) : 1f - (a - 60f) / 6f;
                // The angle integrates a spin rate of 0.05 + 1.3 a² / 60², so the turning speeds
                // up with the square of age. At a = 60, turn = −(3 + 26) = −29 radians.
                float peak = 60f, turn = -(0.05f * a + (float) (1.30f * a * a * a / (3 * peak * peak)));
                Vec3 at = heart.subtract(anchor).add(0, 0.08, 0);
                float b = (pack ? CLOCK_GLOW : CLOCK_PLAIN) * fade;
                flat(buffers.getBuffer(Glow.type(CLOCK)), pose, at, 13.0f, 0f, 0.75f * b, 0.55f * b, 1.0f * b, 1.0f, pack);
                VertexConsumer hand = buffers.getBuffer(Glow.type(HANDS));
                // The first hand uses the full turn and the left half of the texture; the second
                // turns at a twelfth of that (−2.42 radians at age 60) and uses the right half.
                hand(hand, pose, at, 13.0f, turn, 0.0f, b, pack);
                hand(hand, pose, at, 13.0f, turn / 12.0f, 0.5f, b, pack);
            }
        }
    }

    /** Flat facing-up quad of half-size `half` blocks at `at`, spun `turn` radians. */
    private static void flat(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, float half,
                             float turn, float r, float g, float b, float a, boolean pack) {
        // The corners are (±half, ±half) rotated by turn around the vertical, so the quad stays
        // level at at.y and spans 2 × half.
        double cs = Math.cos(turn) * half, sn = Math.sin(turn) * half;
        double[][] c = { { -cs + sn, -sn - cs }, { cs + sn, sn - cs }, { cs - sn, sn + cs }, { -cs - sn, -sn + cs } };
        float[][] uv = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
        for (int i = 0; i < 4; i++) {
            Glow.vertex(vc, pose, (float) (at.x + c[i][0]), (float) at.y, (float) (at.z + c[i][1]),
                    r, g, b, a, uv[i][0], uv[i][1], pack);
        }
    }

    /** One clock hand: a flat quad through the hub along azimuth `angle`, lifted
        slightly above the face. `u0` picks which half of the hands texture is used. */
    private static void hand(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, float len,
                             float angle, float u0, float a, boolean pack) {
        // An angle of 0 points the hand toward −z; n is the horizontal perpendicular used for its
        // width.
        double dx = Math.sin(angle), dz = -Math.cos(angle);
        double nx = -dz, nz = dx;
        // The quad reaches len on both sides of the hub with half width len / 8; for len 13 it is
        // 26 blocks long and 3.25 wide.
        float w = len / 8.0f;
        double[][] c = { { -nx * w + dx * len, -nz * w + dz * len }, { nx * w + dx * len, nz * w + dz * len },
                { nx * w - dx * len, nz * w - dz * len }, { -nx * w - dx * len, -nz * w - dz * len } };
        float[][] uv = { { u0, 0 }, { u0 + 0.5f, 0 }, { u0 + 0.5f, 1 }, { u0, 1 } };
        for (int i = 0; i < 4; i++) {
            // Lifted 0.01 above the face so the hands draw over the clock quad.
            Glow.vertex(vc, pose, (float) (at.x + c[i][0]), (float) at.y + 0.01f, (float) (at.z + c[i][1]),
                    0.85f * a, 0.70f * a, 1.0f * a, 1.0f, uv[i][0], uv[i][1], pack);
        }
    }

    // ---- gaze beams ----------------------------------------------------------------

    private static final float[][] IRIDESCENT = new float[12][3];

    /** Beams from each gazing eye to its target: a thin aiming line late in the
        gather, then a wide iridescent beam with a warm inner line. */
    private void beams(YogBody yog, PoseStack.Pose pose, MultiBufferSource buffers, float pt,
                       Vec3 anchor, double clock, double cx, double cy, double cz, boolean pack) {
        if (!yog.gazing()) return;
        float ga = yog.gazeAge(pt);
        VertexConsumer beam = null;
        for (int k = 0; k < 2; k++) {
            int gi = yog.gazer(k);
            if (gi == 255) continue;
            double r = yog.globeRadius(gi, pt);
            Vec3 g = yog.globe(gi, pt).subtract(anchor);
            Vec3 look = look(yog, gi, pt, g);
            // The beam starts just outside the globe surface, 1.02r along the look.
            Vec3 origin = g.add(look.scale(r * 1.02));
            Vec3 dest;
            float segR, a;
            if (ga < 30) {                                       // aiming line, fading in
                Vector3f t = yog.beamEnd(k);
                // The aiming line appears only from age 18 to 30, and only when the beam end is
                // set. Its alpha rises from 0 to 0.5; age 24 gives 0.25.
                if (ga < 18 || t.lengthSquared() < 1.0e-4f) continue;
                dest = new Vec3(t.x, t.y, t.z).subtract(anchor);
                segR = 0.07f;
                a = 0.5f * (ga - 18f) / 12f;
            } else if (ga < 80) {                                // full beam, narrowing out at the end
                Vector3f t = yog.beamEnd(k);
                dest = new Vec3(t.x, t.y, t.z).subtract(anchor);
                // The fade stays at 1 until age 74, then falls to 0 at 80. At age 77 it is 0.5, so
                // the beam radius is 0.14 to 0.20 as the clock pulse swings ±0.06.
                float fade = Math.min(1f, (80 - ga) / 6f);
                segR = (0.34f + 0.06f * Mth.sin((float) clock * 1.7f)) * fade;
                a = 1.0f;
            } else {
                continue;
            }
            // Hue ramp along the beam, drifting over time.
            for (int j = 0; j < IRIDESCENT.length; j++) {
                // Hue steps of 1/12 along the beam, drifting with the clock.
                Glow.hsv((float) (j / (double) IRIDESCENT.length + clock * 0.02), 0.55f, 1.0f, IRIDESCENT[j]);
            }
            if (beam == null) beam = buffers.getBuffer(Glow.type(BEAM));
            float scroll = (float) (-clock * 0.25);
            int segments = 24;
            YogMesh.beam(pose, beam, origin.x, origin.y, origin.z, dest.x, dest.y, dest.z,
                    segR, segments, scroll, IRIDESCENT, a, cx, cy, cz, pack);
            // Warm inner line.
            if (segR > 0.10f) {
                float comp = underPack(BEAM_CORE, pack);
                YogMesh.beam(pose, beam, origin.x, origin.y, origin.z, dest.x, dest.y, dest.z,
                        segR * 0.35f, segments, scroll * 2.0f,
                        new float[][] { { 1.0f * comp, 0.95f * comp, 0.85f * comp } }, 1.0f, cx, cy, cz, pack);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(YogBody entity) {
        // The base renderer always gets the globe texture for this entity.
        return GLOBE;
    }
}
