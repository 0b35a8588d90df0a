package com.pelnovex.binding.oldone.oldest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.oldest.OldestEntity;
import com.pelnovex.binding.oldone.oldest.OldestTuning;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Client-side drawing of the Oldest's strikes: the ground marks sent by the server, the Sweep and the Gaze.
 */
public final class OldestStrikes {
    private OldestStrikes() {}

    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/oldest/core.png");
    private static final ResourceLocation VEIL =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/oldest/veil.png");

    private record Marks(byte kind, Level level, long at, int tell, float[] pts) {
    }

    private static final List<Marks> ACTIVE = new ArrayList<>();

    /**
     * Records a batch of ground marks; only the newest eight batches are kept.
     */
    public static void receive(byte kind, int tell, float[] pts) {
        Minecraft mc = Minecraft.getInstance();
        // A batch arriving with no level loaded is dropped.
        if (mc.level == null) return;
        ACTIVE.add(new Marks(kind, mc.level, mc.level.getGameTime(), tell, pts));
        // Batches are kept in arrival order, so the oldest goes first.
        if (ACTIVE.size() > 8) ACTIVE.remove(0);
    }

    public static void clear() {
        ACTIVE.clear();
    }

    /**
     * Draws the active marks and the current strike, positioned relative to {@code cam}.
     */
    static void render(OldestEntity o, float pt, PoseStack stack, MultiBufferSource buffers, Vec3 cam) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        double now = mc.level.getGameTime() + pt;
        boolean glow = Glow.pack();
        Vec3 at = o.centre();
        PoseStack.Pose pose = stack.last();
        VertexConsumer vc = buffers.getBuffer(Glow.type(GLOW));
        OldestTuning cfg = OldestTuning.get();
        // Drops marks from another level, marks more than tell + 40 ticks old (the longest effect,
        // the starfall flash, ends at tell + 14), and marks stamped over 20 ticks in the future,
        // which happens if the game time goes backwards.
        ACTIVE.removeIf(m -> m.level != mc.level || now - m.at > m.tell + 40 || now < m.at - 20);
        for (Marks m : ACTIVE) {
            float age = (float) (now - m.at);
            // At least 1, so a zero tell cannot divide by zero. Example: tell 30, age 15 gives
            // 0.5.
            float progress = Mth.clamp(age / Math.max(1, m.tell), 0.0F, 1.0F);
            // Points are packed as x, y, z triples; any leftover values are ignored.
            int n = m.pts.length / 3;
            for (int i = 0; i < n; i++) {
                Vec3 p = new Vec3(m.pts[i * 3], m.pts[i * 3 + 1], m.pts[i * 3 + 2]);
                switch (m.kind) {
                    case 1 -> star(vc, pose, at.add(p).subtract(cam), age, progress, m.tell, cfg.starfallRadius(), glow, i);
                    // Here only the x value is used, as the arc's angle in degrees around the
                    // entity's centre.
                    case 4 -> cracks(vc, pose, at.subtract(cam), (float) p.x, age, progress, m.tell, glow);
                    case 5 -> stone(vc, pose, at.add(p).subtract(cam), age, progress, m.tell, glow);
                    default -> {}
                }
            }
        }
        byte strike = o.strike();
        if (strike == 2) sweep(o, pt, pose, buffers, vc, at.subtract(cam), o.strikeAge(pt), cfg, glow, now);
        if (strike == 3) gaze(o, pt, pose, buffers.getBuffer(Glow.type(GLOW)), cam, o.strikeAge(pt), cfg, glow, now);
    }

    // STARFALL

    /**
     * Rings marking the landing point and a beam dropping in over the last ten ticks of the tell, then a flash.
     */
    private static void star(VertexConsumer vc, PoseStack.Pose pose, Vec3 m, float age, float progress, int tell, float radius, boolean glow, int i) {
        // Raised slightly so the mark draws above the ground surface rather than fighting it.
        float y = (float) m.y + 0.04F;
        if (age < tell) {
            // The mark index shifts the phase so a batch's rings don't pulse together.
            float pulse = 0.85F + 0.15F * Mth.sin(age * 0.9F + i);
            ring(vc, pose, m.x, y, m.z, radius - 0.22F, radius + 0.12F, 1.0F, 0.80F, 0.40F, Math.min(1.0F, (0.5F + 0.5F * progress) * pulse), glow);
            // The inner fill closes toward the centre; ring() draws nothing while its inner radius
            // is still past radius - 0.22, so with radius 3 it first shows once progress passes
            // about 0.07.
            ring(vc, pose, m.x, y, m.z, radius * (1.0F - progress), radius - 0.22F, 1.0F, 0.62F, 0.25F, 0.2F + 0.25F * progress, glow);
            // A beam dropping from the sky onto the ring.
            float left = tell - age;
            if (left < 10.0F) {
                // The beam's foot starts 30 blocks up with ten ticks left and reaches the ring as
                // the tell ends.
                float h = left * 3.0F;
                beam(vc, pose, new Vec3(m.x, y + h + 7.0, m.z), new Vec3(m.x, y + h, m.z), 0.5F, 1.0F, 0.95F, 0.80F, 0.90F, glow);
            }
        } else if (age < tell + 14) {
            // Over the 14 ticks after the tell the ring grows from 0.8 to 1.3 times the radius
            // while the beam shrinks from 5 blocks to nothing.
            float k = (age - tell) / 14.0F;
            ring(vc, pose, m.x, y, m.z, 0.0F, radius * (0.8F + 0.5F * k), 1.0F, 0.95F, 0.80F, 0.9F * (1.0F - k), glow);
            beam(vc, pose, new Vec3(m.x, y, m.z), new Vec3(m.x, y + 5.0 * (1.0F - k), m.z), 1.2F * (1.0F - k), 1.0F, 0.95F, 0.85F, 0.8F * (1.0F - k), glow);
        }
    }

    // GROUNDBREAK

    /**
     * A pulsing ring with a closing inner fill, shown only during the tell.
     */
    private static void stone(VertexConsumer vc, PoseStack.Pose pose, Vec3 m, float age, float progress, int tell, boolean glow) {
        if (age >= tell) return;
        float y = (float) m.y + 0.04F;
        // An open ring where the stone will go up.
        float pulse = 0.80F + 0.20F * Mth.sin(age * 1.1F);
        ring(vc, pose, m.x, y, m.z, 1.55F, 1.85F, 1.0F, 0.62F, 0.35F, (0.35F + 0.5F * progress) * pulse, glow);
        // Hidden until progress passes about 0.16, when 1.85 * (1 - progress) drops below 1.55.
        ring(vc, pose, m.x, y, m.z, 1.85F * (1.0F - progress), 1.55F, 1.0F, 0.55F, 0.30F, 0.12F + 0.18F * progress, glow);
    }

    // CRACKS

    /**
     * An 18-degree arc of the ring filled in, with cracks growing across it over the tell.
     */
    private static void cracks(VertexConsumer vc, PoseStack.Pose pose, Vec3 c, float at, float age, float progress, int tell, boolean glow) {
        // Stays four ticks past the tell at full progress.
        if (age >= tell + 4) return;
        // Reaches full length at about 71% of the tell, so the cracks are complete before the tell
        // ends.
        float grow = Mth.clamp(progress * 1.4F, 0.0F, 1.0F);
        float a = (0.45F + 0.5F * progress) * (0.85F + 0.15F * Mth.sin(age * 1.3F));
        // Seeded from the arc's angle, so the jitter depends only on the angle and how far the
        // cracks have grown, never on the frame.
        Random r = new Random(Float.floatToIntBits(at));
        // Angles follow x = sin, z = -cos, the same as line(): 0 degrees points toward -Z and 90
        // toward +X. The arc spans radii 26.7 to 32.
        double r0 = 26.7;
        double r1 = 32.0;
        // A warm fill across the arc.
        float fillA = (0.12F + 0.30F * progress) * (0.80F + 0.20F * Mth.sin(age * 0.9F));
        int segs = 6;
        for (int s = 0; s < segs; s++) {
            double t0 = Math.toRadians(at - 9.0 + 18.0F * s / segs);
            double t1 = Math.toRadians(at - 9.0 + 18.0F * (s + 1) / segs);
            float y = (float) c.y + 0.03F;
            quad(vc, pose, c.x + Math.sin(t0) * r0, y, c.z - Math.cos(t0) * r0,
                    c.x + Math.sin(t1) * r0, y, c.z - Math.cos(t1) * r0,
                    c.x + Math.sin(t1) * r1, y, c.z - Math.cos(t1) * r1,
                    c.x + Math.sin(t0) * r1, y, c.z - Math.cos(t0) * r1,
                    1.0F, 0.72F, 0.40F, fillA, fillA * 0.6F, glow);
        }
        // cracks, growing outward; the first two follow the arc's ends, the rest start at
        // random angles, and every step is jittered so they read as cracks rather than spokes.
        for (int k = 0; k < 7; k++) {
            // The first two cracks start on the arc's ends (at - 9 and at + 9 degrees); the others
            // start within 7.2 degrees of the centre.
            double th0 = at + (k < 2 ? (k == 0 ? -1 : 1) * 18.0F * 0.5 : (r.nextDouble() - 0.5) * 18.0 * 0.8);
            double prevR = r0;
            double prevT = th0;
            int steps = 6;
            for (int s = 1; s <= steps; s++) {
                double frac = (double) s / steps;
                // The small tolerance keeps a step whose fraction equals grow from being lost to
                // rounding.
                if (frac > grow + 0.001) break;
                double rr = r0 + (r1 - r0) * frac;
                // Jitter of up to 1.5 degrees either way around the starting angle, not added up
                // from step to step.
                double tt = th0 + (r.nextDouble() - 0.5) * 3.0;
                line(vc, pose, c, prevR, prevT, rr, tt, 0.32F, 1.0F, 0.88F, 0.60F, a, glow);
                prevR = rr;
                prevT = tt;
            }
        }
        // the inner and outer edges of the arc
        for (double rr : new double[]{r0, r1}) {
            int steps = 5;
            double prevT = at - 9.0;
            for (int s = 1; s <= steps; s++) {
                double tt = at - 9.0 + 18.0F * s / steps;
                if ((double) s / steps > grow + 0.001) break;
                line(vc, pose, c, rr, prevT, rr + (r.nextDouble() - 0.5) * 0.4, tt, 0.28F, 1.0F, 0.86F, 0.55F, a * 0.85F, glow);
                prevT = tt;
            }
        }
    }

    // THE SWEEP

    /**
     * The Sweep: during the tell a line and a rising sheet on the starting radius, then a veil wall turning
     * 240 degrees around the ring, which fades out over eight ticks once the sweep is done.
     */
    private static void sweep(OldestEntity o, float pt, PoseStack.Pose pose, MultiBufferSource buffers, VertexConsumer vc, Vec3 c, float age, OldestTuning cfg, boolean glow, double now) {
        int arg = o.strikeArg();
        float from = OldestEntity.sweepFromOf(arg);
        int dir = OldestEntity.sweepDirOf(arg);
        int tell = cfg.sweepTell();
        int len = cfg.sweepTime();
        double rIn = 26.2;
        double rOut = 46.4;

        float at;
        float down;
        if (age < tell) {
            // THE TELL.
            float f = age / tell;
            float pulse = 0.80F + 0.20F * Mth.sin(age * 0.8F);
            line(vc, pose, c, rIn, from, rOut, from, 1.0F, 0.85F, 0.78F, 1.0F, Math.min(1.0F, (0.5F + 0.5F * f) * pulse), glow);
            // a sheet rising along the starting radius
            double th0 = Math.toRadians(from);
            for (int s = 0; s < 6; s++) {
                double ra = rIn + (rOut - rIn) * s / 6.0;
                double rb = rIn + (rOut - rIn) * (s + 1) / 6.0;
                float yb = (float) c.y + 0.05F;
                float yt = (float) c.y + 3.5F * f;
                quad(vc, pose, c.x + Math.sin(th0) * ra, yb, c.z - Math.cos(th0) * ra,
                        c.x + Math.sin(th0) * rb, yb, c.z - Math.cos(th0) * rb,
                        c.x + Math.sin(th0) * rb, yt, c.z - Math.cos(th0) * rb,
                        c.x + Math.sin(th0) * ra, yt, c.z - Math.cos(th0) * ra,
                        0.85F, 0.78F, 1.0F, 0.45F * f * pulse, 0.0F, glow);
            }
            // chevrons along the ring pointing the way the sweep will turn, lit in a travelling wave
            for (int k = 1; k <= 11; k++) {
                float lit = Mth.clamp((float) (Math.sin(age * 0.30F - k * 0.55F) * 0.5 + 0.5), 0.0F, 1.0F);
                // Chevrons every 20 degrees along the turning direction, from 20 up to 220.
                float ta = from + dir * 20.0F * k;
                double rr = 34.0;
                // Both arms start 5 degrees back, 4 blocks inside and outside radius 34, and meet
                // at ta, so the tip points along dir.
                line(vc, pose, c, rr - 4.0, ta - dir * 5.0F, rr, ta, 0.70F, 0.85F, 0.78F, 1.0F, (0.20F + 0.60F * lit) * f, glow);
                line(vc, pose, c, rr + 4.0, ta - dir * 5.0F, rr, ta, 0.70F, 0.85F, 0.78F, 1.0F, (0.20F + 0.60F * lit) * f, glow);
            }
            at = from;
            down = f;
        } else {
            float f = Mth.clamp((age - tell) / len, 0.0F, 1.0F);
            // Example: from = 30, dir = 1, halfway through gives 30 + 120 = 150 degrees.
            at = from + dir * 240.0F * f;
            // After the sweep the wall fades out over eight ticks.
            down = 1.0F - Mth.clamp((age - tell - len) / 8.0F, 0.0F, 1.0F);
            if (down <= 0.0F) return;
        }
        double th = Math.toRadians(at);
        double sx = Math.sin(th);
        double sz = -Math.cos(th);
        // During the tell down follows f, so the wall comes down from 14 blocks up: at f = 0.5 it
        // is lifted 7.
        float lower = (1.0F - down) * 14.0F;  // lifted off the ground while not fully shown
        float foot = (float) c.y + lower;
        float top = (float) c.y + 6.0F - 0.6F + lower;

        // The wall, drawn with the veil texture at full brightness.
        VertexConsumer veil = buffers.getBuffer(RenderType.entityTranslucent(VEIL));
        int light = 0xF000F0;
        float va = 0.80F * down;
        int segs = 8;
        for (int s = 0; s < segs; s++) {
            double r0 = rIn + (rOut - rIn) * s / segs;
            double r1 = rIn + (rOut - rIn) * (s + 1) / segs;
            float u0 = (float) s / segs;
            float u1 = (float) (s + 1) / segs;
            // the top edge waves over time
            float w0 = (float) Math.sin(now * 0.3 + s) * 0.25F;
            float w1 = (float) Math.sin(now * 0.3 + s + 1) * 0.25F;
            veilQuad(veil, pose, c.x + sx * r0, foot, c.z + sz * r0,
                    c.x + sx * r1, foot, c.z + sz * r1,
                    c.x + sx * r1, top + w1, c.z + sz * r1,
                    c.x + sx * r0, top + w0, c.z + sz * r0,
                    u0, u1, va, light, (float) -sz, (float) sx);
        }
        // A band arching from above the body to the top of the wall's inner end.
        Vec3 crown = o.bodyCentre(pt).subtract(o.centre()).add(c).add(0.0, o.radius(pt) * 0.8, 0.0);
        Vec3 edge = new Vec3(c.x + sx * (rIn + 3.0), top, c.z + sz * (rIn + 3.0));
        for (int s = 0; s < 6; s++) {
            double k0 = s / 6.0;
            double k1 = (s + 1) / 6.0;
            // The band is lifted by up to 4 blocks at its middle and meets crown and edge exactly
            // at its ends.
            Vec3 p0 = crown.lerp(edge, k0).add(0.0, 4.0 * Math.sin(Math.PI * k0), 0.0);
            Vec3 p1 = crown.lerp(edge, k1).add(0.0, 4.0 * Math.sin(Math.PI * k1), 0.0);
            double hw = 2.5;
            veilQuad(veil, pose, p0.x - sz * hw, p0.y, p0.z + sx * hw,
                    p1.x - sz * hw, p1.y, p1.z + sx * hw,
                    p1.x + sz * hw, p1.y, p1.z - sx * hw,
                    p0.x + sz * hw, p0.y, p0.z - sx * hw,
                    (float) k0, (float) k1, va * 0.8F, light, 0.0F, 1.0F);
        }

        // Fetched again after the veil buffer was requested: with an immediate buffer source,
        // asking for a different render type can finish the earlier batch.
        vc = buffers.getBuffer(Glow.type(GLOW));
        // Glowing copies of the wall trailing behind it.
        for (int ghost = 0; ghost < 4; ghost++) {
            float ga = at - dir * 5.0F * ghost;
            // Break rather than continue, since every later ghost also has ghost > 0.
            if (age < tell && ghost > 0) break;  // during the tell only the wall itself
            double gt = Math.toRadians(ga);
            double gx = Math.sin(gt);
            double gz = -Math.cos(gt);
            // Before down is applied the alphas are 0.28, 0.16, 0.08 and about 0.053.
            float gAlpha = (ghost == 0 ? 0.28F : 0.16F / ghost) * down;
            quad(vc, pose, c.x + gx * rIn, foot, c.z + gz * rIn, c.x + gx * rOut, foot, c.z + gz * rOut,
                    c.x + gx * rOut, top, c.z + gz * rOut, c.x + gx * rIn, top, c.z + gz * rIn, 0.88F, 0.84F, 1.0F, gAlpha, gAlpha * 0.4F, glow);
        }
        float lead = at - dir * 1.2F;
        double tl = Math.toRadians(lead);
        // beams along the wall's foot and top edge
        Vec3 a0 = new Vec3(c.x + Math.sin(tl) * rIn, foot + 0.1, c.z - Math.cos(tl) * rIn);
        Vec3 a1 = new Vec3(c.x + Math.sin(tl) * rOut, foot + 0.1, c.z - Math.cos(tl) * rOut);
        beam(vc, pose, a0, a1, 0.6F, 0.9F, 0.85F, 1.0F, 0.7F * down, glow);
        beam(vc, pose, a0.add(0, top - foot - 0.2, 0), a1.add(0, top - foot - 0.2, 0), 0.4F, 0.9F, 0.85F, 1.0F, 0.5F * down, glow);
    }

    // THE GAZE

    /**
     * A line from the chosen eye: a thin aiming line and ring during the aim, then a beam stopped at the first block it hits.
     */
    private static void gaze(OldestEntity o, float pt, PoseStack.Pose pose, VertexConsumer vc, Vec3 cam, float age, OldestTuning cfg, boolean glow, double now) {
        int open = cfg.gazeOpen();
        int aim = cfg.gazeAim();
        int stare = cfg.gazeStare();
        // Nothing is drawn before the eye opens, nor six ticks after the stare ends.
        if (age < open || age > open + aim + stare + 6) return;

        double[] e = OldestMesh.greatEye(o.strikeArg());
        double sp = o.spin(pt);
        double cs = Math.cos(sp);
        double sn = Math.sin(sp);
        // Turns the eye's direction about the vertical axis by the current spin; height is
        // unchanged.
        Vec3 n = new Vec3(e[0] * cs - e[2] * sn, e[1], e[0] * sn + e[2] * cs);
        Vec3 from = o.bodyCentre(pt).add(n.scale(o.radius(pt) + 0.6));
        Vec3 to = o.gazeAt();  // the aimed point
        Vec3 d = to.subtract(from);
        // Skipped when the aimed point sits on the eye, where normalizing has no direction.
        if (d.lengthSqr() < 0.0001) return;
        Vec3 dir = d.normalize();

        Minecraft mc = Minecraft.getInstance();
        if (age < open + aim) {
            // the aim: a pale pulsing line and a ring at the intended point.
            float a = 0.35F + 0.25F * Mth.sin((float) now * 1.7F);
            beam(vc, pose, from.subtract(cam), to.subtract(cam), 0.12F, 0.9F, 0.8F, 1.0F, a, glow);
            ring(vc, pose, to.x - cam.x, (float) (to.y - cam.y), to.z - cam.z, 0.2F, 0.55F, 0.9F, 0.8F, 1.0F, a, glow);
            return;
        }

        // Ramps from 0 to 1 over four ticks once the aim ends, holds through the stare, then falls
        // to 0 over six ticks; the cut-off above keeps it from going negative. Three ticks into
        // the fade it is 0.5.
        float k = age > open + aim + stare ? 1.0F - (age - open - aim - stare) / 6.0F
                : Mth.clamp((age - open - aim) / 4.0F, 0.0F, 1.0F);
        // stop at the first block in the way, up to 140 blocks out
        Vec3 far = from.add(dir.scale(140.0));
        // Stops on block collision shapes only; fluids are ignored.
        BlockHitResult hit = mc.level.clip(new ClipContext(from, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();

        float flick = 0.9F + 0.1F * Mth.sin((float) now * 2.3F);
        // a broad warm beam and a narrow bright core along the same path
        beam(vc, pose, from.subtract(cam), end.subtract(cam), 1.8F, 1.0F, 0.85F, 0.6F, 0.35F * k * flick, glow);
        beam(vc, pose, from.subtract(cam), end.subtract(cam), 0.6F, 1.0F, 0.97F, 0.9F, 0.9F * k * flick, glow);
        // and a ring where it stops
        ring(vc, pose, end.x - cam.x, (float) (end.y - cam.y) + 0.05F, end.z - cam.z, 0.0F, 1.4F, 1.0F, 0.9F, 0.7F, 0.8F * k * flick, glow);
    }

    // primitives

    private static void ring(VertexConsumer vc, PoseStack.Pose pose, double x, float y, double z, float r0, float r1, float r, float g, float b, float a, boolean glow) {
        // Skips rings too faint to see and rings with no width.
        if (a <= 0.005F || r1 <= r0) return;
        int segs = 28;
        float rm = (r0 + r1) * 0.5F;
        for (int s = 0; s < segs; s++) {
            double a0 = Math.PI * 2 * s / segs;
            double a1 = Math.PI * 2 * (s + 1) / segs;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            // a ring starting at the centre is a solid disc; otherwise the inner half fades
            // in from the inner edge.
            float ai = r0 <= 0.01F ? a : 0.0F;
            // The inner half fades from ai to a and the outer half from a to 0, so the ring is
            // brightest on its midline.
            quad(vc, pose, x + c0 * r0, y, z + s0 * r0, x + c1 * r0, y, z + s1 * r0,
                    x + c1 * rm, y, z + s1 * rm, x + c0 * rm, y, z + s0 * rm, r, g, b, ai, a, glow);
            quad(vc, pose, x + c0 * rm, y, z + s0 * rm, x + c1 * rm, y, z + s1 * rm,
                    x + c1 * r1, y, z + s1 * r1, x + c0 * r1, y, z + s0 * r1, r, g, b, a, 0.0F, glow);
        }
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose, Vec3 c, double rA, double tA, double rB, double tB, float width, float r, float g, float b, float a, boolean glow) {
        double ta = Math.toRadians(tA);
        double tb = Math.toRadians(tB);
        Vec3 p0 = new Vec3(c.x + Math.sin(ta) * rA, c.y + 0.04, c.z - Math.cos(ta) * rA);
        Vec3 p1 = new Vec3(c.x + Math.sin(tb) * rB, c.y + 0.04, c.z - Math.cos(tb) * rB);
        Vec3 d = p1.subtract(p0);
        // Only horizontal length counts; both ends lie flat at the same height above c.
        double l = Math.sqrt(d.x * d.x + d.z * d.z);
        if (l < 0.0001) return;
        double sx = -d.z / l * width * 0.5;
        double sz = d.x / l * width * 0.5;
        quad(vc, pose, p0.x - sx, (float) p0.y, p0.z - sz, p1.x - sx, (float) p1.y, p1.z - sz,
                p1.x + sx, (float) p1.y, p1.z + sz, p0.x + sx, (float) p0.y, p0.z + sz, r, g, b, a, a, glow);
    }

    private static void beam(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float width, float r, float g, float bl, float alpha, boolean glow) {
        if (alpha <= 0.005F) return;
        Vec3 d = b.subtract(a);
        double len = d.length();
        if (len < 0.0001) return;
        Vec3 dir = d.scale(1.0 / len);
        // Close to vertical, the cross with up nearly vanishes, so the X axis is used instead.
        Vec3 s1 = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 s2 = s1.cross(dir).normalize();
        // two perpendicular faces, so the beam has thickness seen from any angle rather
        // than vanishing edge-on like a card.
        for (Vec3 s : new Vec3[]{s1, s2}) {
            Vec3 w = s.scale(width * 0.5);
            Vec3 a0 = a.subtract(w);
            Vec3 b0 = b.subtract(w);
            Vec3 a1 = a.add(w);
            Vec3 b1 = b.add(w);
            // Each face is two halves that are clear at the outer edges and full on the centre
            // line.
            quad(vc, pose, a0.x, (float) a0.y, a0.z, b0.x, (float) b0.y, b0.z, b.x, (float) b.y, b.z, a.x, (float) a.y, a.z, r, g, bl, 0.0F, alpha, glow);
            quad(vc, pose, a.x, (float) a.y, a.z, b.x, (float) b.y, b.z, b1.x, (float) b1.y, b1.z, a1.x, (float) a1.y, a1.z, r, g, bl, alpha, 0.0F, glow);
        }
    }

    /**
     * The first two vertices take aIn and the last two aOut, so alpha blends across the quad from
     * edge 0-1 to edge 2-3.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, double x0, float y0, double z0, double x1, float y1, double z1, double x2, float y2, double z2, double x3, float y3, double z3, float r, float g, float b, float aIn, float aOut, boolean glow) {
        Glow.vertex(vc, pose, (float) x0, y0, (float) z0, r, g, b, aIn, 0.0F, 0.0F, glow);
        Glow.vertex(vc, pose, (float) x1, y1, (float) z1, r, g, b, aIn, 1.0F, 0.0F, glow);
        Glow.vertex(vc, pose, (float) x2, y2, (float) z2, r, g, b, aOut, 1.0F, 1.0F, glow);
        Glow.vertex(vc, pose, (float) x3, y3, (float) z3, r, g, b, aOut, 0.0F, 1.0F, glow);
    }

    /** A translucent veil quad with the given light and horizontal normal; the second edge (vertices 2 and 3) is drawn at 70% alpha. */
    private static void veilQuad(VertexConsumer vc, PoseStack.Pose pose, double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3, float u0, float u1, float a, int light, float nx, float nz) {
        vc.addVertex(pose, (float) x0, (float) y0, (float) z0).setColor(0.93F, 0.91F, 1.0F, a).setUv(u0, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0.0F, nz);
        vc.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(0.93F, 0.91F, 1.0F, a).setUv(u1, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0.0F, nz);
        vc.addVertex(pose, (float) x2, (float) y2, (float) z2).setColor(0.93F, 0.91F, 1.0F, a * 0.7F).setUv(u1, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0.0F, nz);
        vc.addVertex(pose, (float) x3, (float) y3, (float) z3).setColor(0.93F, 0.91F, 1.0F, a * 0.7F).setUv(u0, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0.0F, nz);
    }
}
