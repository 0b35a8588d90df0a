package com.pelnovex.binding.endoftimes.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.pelnovex.binding.client.Immediate;
import com.pelnovex.binding.client.IrisCompat;
import com.pelnovex.binding.endoftimes.VoidTerrain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the void currents as translucent beams. Each current is sampled
 * once into a cached polyline with a parallel-transported frame, then drawn
 * in four passes every frame: a wide haze ribbon, the tube body, a pulsing
 * core thread and a spinning swirl at each open start.
 */
public final class CurrentBeams {
    private CurrentBeams() {}

    private static final ResourceLocation FLOW = texture("current_flow");
    private static final ResourceLocation CORE = texture("current_core");
    private static final ResourceLocation HAZE = texture("current_haze");
    private static final ResourceLocation SWIRL = texture("current_swirl");

    private static final RenderType BODY = beam("current_body", FLOW);
    private static final RenderType THREAD = beam("current_thread", CORE);
    private static final RenderType HALO = beam("current_halo", HAZE);
    private static final RenderType MOUTH = beam("current_mouth", SWIRL);

    /** Radius of the tube body. */
    private static final float RADIUS = 1.3f;
    /** Half width of the core thread ribbon. */
    private static final float THREAD_W = 0.22f;

    /** Half width of the haze ribbon. */
    private static final float HAZE_W = 2.9f;

    private static final float MOUTH_R = 2.3f;  // half size of the swirl quad
    private static final int SIDES = 10;

    private static final double REACH = 176.0;  // render distance in blocks

    /** Base beam colour, scaled per vertex by brightness. */
    private static final float R = 0.56F, G = 0.30F, B = 1.00F;

    /** Per-tube render data.
     *  @param p sampled positions along the current; t, normals and
     *           binormals hold the frame at each sample, arc the
     *           distance along the curve. */
    private record Tube(float[] p, float[] t, float[] normals, float[] binormals,
                        float[] arc, AABB box, Vec3 start, Vec3 end) {
        int count() { return arc.length; }
    }

    /** Built tubes, least recently used evicted past 480 entries. */
    private static final Map<Long, Tube> TUBES = new LinkedHashMap<>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Tube> eldest) {
            return size() > 480;
        }
    };

    private static long key(VoidTerrain.Current c) {
        long h = mix(0L, c.p0().x);
        h = mix(h, c.p0().y);
        h = mix(h, c.p0().z);
        h = mix(h, c.p3().x);
        h = mix(h, c.p3().y);
        h = mix(h, c.p3().z);
        // Every endpoint coordinate is mixed into the key separately, so currents with
        // different endpoints get different keys.
        return h;
    }

    private static long mix(long h, double v) {
        h = (h ^ Double.doubleToLongBits(v)) * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 29);
    }

    /** Sample the current at even ~1.8-block spacing and carry the
     *  cross-section frame along by parallel transport, so it does not
     *  flip on vertical stretches. */
    private static Tube build(VoidTerrain.Current c) {
        final int fine = 96;
        double[] cum = new double[fine + 1];
        Vec3 last = c.p0();
        for (int i = 1; i <= fine; i++) {
            Vec3 q = c.at(i / (double) fine);
            cum[i] = cum[i - 1] + q.distanceTo(last);
            last = q;
        }
        double len = cum[fine];
        // Samples are about 1.8 blocks apart, with 12 to 90 segments. A 50-block current gives 27
        // segments (28 samples). One of 10 blocks is raised to 12 segments, and one of 300 is
        // capped at 90.
        int segs = Mth.clamp((int) (len / 1.8), 12, 90);
        int n = segs + 1;
        float[] p = new float[n * 3];
        float[] t = new float[n * 3];
        float[] nr = new float[n * 3];
        float[] bn = new float[n * 3];
        float[] arc = new float[n];
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

        int i = 0;
        Vec3 fn = null;
        for (int s = 0; s < n; s++) {
            double target = len * s / (segs);
            while (i < fine - 1 && cum[i + 1] < target) i++;
            double seg = cum[i + 1] - cum[i];
            // A zero-length chord would divide by zero, so the start of that chord is used
            // instead.
            double f = seg > 1.0e-9 ? (target - cum[i]) / seg : 0;
            // The parameter is interpolated linearly inside a chord, so spacing is only as even as
            // the 96-chord table allows.
            double u = (i + f) / fine;

            Vec3 pos = c.at(u);
            Vec3 tan = c.tangent(u);
            Vec3 normal;
            if (fn == null) {  // seed the frame once, then transport it
                // The seed reference avoids world up when the tangent is nearly vertical, so the
                // cross product does not shrink towards zero.
                Vec3 ref = Math.abs(tan.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
                normal = tan.cross(ref).normalize();
            } else {
                // This projects the previous normal onto the plane across the new tangent, so the
                // frame turns with the curve instead of being rebuilt each sample. If the
                // projection collapses, it falls back to a cross product with world up.
                normal = fn.subtract(tan.scale(fn.dot(tan)));
                normal = normal.lengthSqr() < 1.0e-8 ? tan.cross(new Vec3(0, 1, 0)).normalize()
                        : normal.normalize();
            }
            Vec3 binormal = tan.cross(normal);
            fn = normal;

            put(p, s, pos);
            put(t, s, tan);
            // Unit cross-section frame; the body ring is built from it.
            put(nr, s, normal);
            put(bn, s, binormal);
            arc[s] = (float) target;

            minX = Math.min(minX, pos.x); minY = Math.min(minY, pos.y); minZ = Math.min(minZ, pos.z);
            maxX = Math.max(maxX, pos.x); maxY = Math.max(maxY, pos.y); maxZ = Math.max(maxZ, pos.z);
        }
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ)
                .inflate(3.4F);  // body + haze reach
        return new Tube(p, t, nr, bn, arc, box, c.p0(), c.p3());
    }

    private static void put(float[] a, int i, Vec3 v) {
        a[i * 3] = (float) v.x;
        a[i * 3 + 1] = (float) v.y;
        a[i * 3 + 2] = (float) v.z;
    }

    static void render(Camera camera, Frustum frustum, float partialTick, int seed) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 cam = camera.getPosition();
        // Game time wraps every 72,000 ticks, which is 3,600 seconds, to keep float precision.
        // Scroll, pulse and spin jump once at each wrap.
        float time = (level.getGameTime() % 72_000L + partialTick) / 20.0F;
        boolean pack = IrisCompat.shadersInUse();

        // All nearby endpoints are collected, visible or not, so joins
        // between currents are known when fading the ends.
        List<Tube> seen = new ArrayList<>();
        List<Vec3> starts = new ArrayList<>();
        List<Vec3> ends = new ArrayList<>();
        for (VoidTerrain.Current c : VoidTerrain.currentsNear(cam.x, cam.z, seed, 2)) {
            Tube tube = TUBES.computeIfAbsent(key(c), k -> build(c));
            starts.add(tube.start());
            ends.add(tube.end());
            // The reach test uses the distance to the inflated box, not to the samples. REACH
            // squared is 30,976.
            if (tube.box().distanceToSqr(cam) > REACH * REACH) continue;
            if (!frustum.isVisible(tube.box())) continue;
            seen.add(tube);
        }
        if (seen.isEmpty()) return;

        MultiBufferSource.BufferSource buf = Immediate.buffers();
        // Wide haze first.
        VertexConsumer vc = buf.getBuffer(HALO);
        for (Tube tube : seen) {
            ribbon(vc, tube, cam, time, HAZE_W, 0.35F, 0.3F, starts, ends, pack, false);
        }
        // Each pass is flushed before the next one starts, so the haze, body, thread and swirl
        // layers always draw in that order.
        buf.endBatch(HALO);
        // Tube body.
        vc = buf.getBuffer(BODY);
        for (Tube tube : seen) body(vc, tube, cam, time, starts, ends, pack);
        buf.endBatch(BODY);
        // Pulsing core thread.
        vc = buf.getBuffer(THREAD);
        for (Tube tube : seen) ribbon(vc, tube, cam, time, THREAD_W, 1.0f, 2.2f, starts, ends, pack, true);
        buf.endBatch(THREAD);
        // Swirl only at starts no other current flows into.
        vc = buf.getBuffer(MOUTH);
        for (Tube tube : seen) {
            if (joined(tube.start(), ends)) continue;
            mouth(vc, tube, cam, time, pack);
        }
        buf.endBatch(MOUTH);
    }

    /** True if any of the given points lies within one block of this one. */
    private static boolean joined(Vec3 a, List<Vec3> ends) {
        // The squared distance is compared with 1.0, so points exactly one block apart do not
        // count as joined.
        for (Vec3 e : ends) if (e.distanceToSqr(a) < 1.0) return true;
        return false;
    }

    /** Fade in over the first 2.5 blocks and out over the last 3, but
     *  only at ends that are not joined to another current. */
    private static float endFade(Tube t, int i, boolean fadeIn, boolean fadeOut) {
        float a = t.arc[i];
        // This is the distance left to the end. For example, at an arc of 1.25 the fade-in is
        // smoothstep(0, 2.5, 1.25) = 0.5.
        float tail = t.arc[t.count() - 1] - a;
        float f = 1f;
        if (fadeIn) f *= smoothstep(0f, 2.5f, a);
        if (fadeOut) f *= smoothstep(0f, 3f, tail);
        return f;
    }

    /** The tube body: one vertex ring per sample, quads between
     *  neighbouring rings. Vertices seen edge-on get brighter, so the
     *  rim glows more than the face. */
    private static void body(VertexConsumer vc, Tube t, Vec3 cam, float time,
                             List<Vec3> starts, List<Vec3> ends, boolean pack) {
        final float PI2 = Mth.TWO_PI;
        boolean fadeIn = !joined(t.start(), ends);
        boolean fadeOut = !joined(t.end(), starts);
        int n = t.count();
        float[] p = t.p(), nr = t.normals(), bn = t.binormals();
        float cx = (float) cam.x, cy = (float) cam.y, cz = (float) cam.z;
        // Each ring has SIDES + 1 vertices. The last one repeats the first at 2π, so the texture's
        // v coordinate can run from 0 to 1 across the seam.
        final int RS = SIDES + 1, RW = 2 * RS;  // row stride, two rows
        float[] rx = new float[RW], ry = new float[RW], rz = new float[RW];
        float[] rc = new float[RW], ra = new float[RW];
        for (int s = 0; s < n; s++) {
            int row = (s & 1) * RS;  // ping-pong: two rows live, never n rings
            float ox = p[s * 3] - cx, oy = p[s * 3 + 1] - cy, oz = p[s * 3 + 2] - cz;
            float camD = Mth.sqrt(ox * ox + oy * oy + oz * oz);
            // The tube fades out within 1.5 to 4.5 blocks of the camera, so it does not fill the
            // view when the player is inside it.
            float fade = endFade(t, s, fadeIn, fadeOut) * smoothstep(1.5f, 4.5f, camD);
            for (int i = 0; i <= SIDES; i++) {
                float ang = PI2 * i / SIDES;
                float ca = Mth.cos(ang), sa = Mth.sin(ang);
                float dx = ca * nr[s * 3] + sa * bn[s * 3];
                float dy = ca * nr[s * 3 + 1] + sa * bn[s * 3 + 1];
                float dz = ca * nr[s * 3 + 2] + sa * bn[s * 3 + 2];
                float vx = ox + dx * RADIUS, vy = oy + dy * RADIUS, vz = oz + dz * RADIUS;
                float vl = Math.max(Mth.sqrt(vx * vx + vy * vy + vz * vz), 1e-4f);
                // This is the absolute cosine between the outward ring direction and the view ray.
                // It is 0 at the silhouette, so rim reaches 1 there.
                float facing = Math.abs((dx * vx + dy * vy + dz * vz) / vl);
                float rim = 1f - facing;  // limb → 1, face-on → 0
                int j = row + i;
                rx[j] = vx; ry[j] = vy; rz[j] = vz;
                // Colour runs from 0.16 face-on to 1.21 at the rim. Values above 1 are clipped per
                // channel in vertex.
                rc[j] = 0.16f + 1.05f * rim * rim;
                ra[j] = fade * (0.55f + 0.45f * rim);
            }
            if (s > 0) {
                int prev = ((s - 1) & 1) * RS;
                // The body texture repeats every 5 blocks along the arc and scrolls at 0.85 per
                // second.
                float u0 = t.arc[s - 1] / 5.0f - time * 0.85f;
                float u1 = t.arc[s] / 5.0f - time * 0.85f;
                for (int i = 0; i < SIDES; i++) {
                    float v0 = i / (float) SIDES, v1 = (i + 1) / (float) SIDES;
                    vertex(vc, rx[prev + i],     ry[prev + i],     rz[prev + i],     rc[prev + i],     ra[prev + i],     u0, v0, pack);
                    vertex(vc, rx[row + i],      ry[row + i],      rz[row + i],      rc[row + i],      ra[row + i],      u1, v0, pack);
                    vertex(vc, rx[row + i + 1],  ry[row + i + 1],  rz[row + i + 1],  rc[row + i + 1],  ra[row + i + 1],  u1, v1, pack);
                    vertex(vc, rx[prev + i + 1], ry[prev + i + 1], rz[prev + i + 1], rc[prev + i + 1], ra[prev + i + 1], u0, v1, pack);
                }
            }
        }
    }

    /** A camera-facing ribbon along the current, used for the haze and
     *  the core thread. The thread's width pulses over time. */
    private static void ribbon(VertexConsumer vc, Tube t, Vec3 cam, float time,
                               float half, float bright, float speed,
                               List<Vec3> starts, List<Vec3> ends, boolean pack,
                               boolean pulse) {
        boolean fadeIn = !joined(t.start(), ends);
        boolean fadeOut = !joined(t.end(), starts);
        int n = t.count();
        float[] p = t.p(), tang = t.t();
        float cx = (float) cam.x, cy = (float) cam.y, cz = (float) cam.z;
        float lax = 0, lay = 0, laz = 0, lbx = 0, lby = 0, lbz = 0;
        float lc = 0, la = 0, lu = 0;
        for (int s = 0; s < n; s++) {
            float ox = p[s * 3] - cx, oy = p[s * 3 + 1] - cy, oz = p[s * 3 + 2] - cz;
            float camD = Mth.sqrt(ox * ox + oy * oy + oz * oz);
            // The side vector is the tangent crossed with the view offset. It lies across both,
            // which turns the ribbon face-on to the camera. Looking straight down the tangent
            // leaves it near zero, so world up is used.
            float sx = tang[s * 3 + 1] * oz - tang[s * 3 + 2] * oy;
            float sy = tang[s * 3 + 2] * ox - tang[s * 3] * oz;
            float sz = tang[s * 3] * oy - tang[s * 3 + 1] * ox;
            float sl = Mth.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl < 1.0e-4f) {
                sx = 0; sy = 1; sz = 0;
            } else {
                sx /= sl; sy /= sl; sz /= sl;
            }
            // The thread width swings by ±25%, with its phase shifting along the arc so the pulse
            // travels.
            float w = half * (pulse ? 1f + 0.25f * Mth.sin(time * 6.0f + t.arc[s] * 0.7f) : 1f);
            float ax = ox + sx * w, ay = oy + sy * w, az = oz + sz * w;
            float bx = ox - sx * w, by = oy - sy * w, bz = oz - sz * w;
            float near = pulse ? smoothstep(0.8f, 3.0f, camD) : smoothstep(2.0f, 6.0f, camD);
            float c = bright;
            float a = endFade(t, s, fadeIn, fadeOut) * near;
            // Texture scrolls along the direction of flow.
            float u = t.arc[s] / (pulse ? 3.0f : 9.0f) - time * speed * (pulse ? 1f : 0.3f);
            // The first sample only records an edge. Every later sample closes one quad with the
            // previous edge.
            if (s > 0) {
                vertex(vc, lax, lay, laz, lc, la, lu, 0f, pack);
                vertex(vc, ax, ay, az, c, a, u, 0f, pack);
                vertex(vc, bx, by, bz, c, a, u, 1f, pack);
                vertex(vc, lbx, lby, lbz, lc, la, lu, 1f, pack);
            }
            lax = ax; lay = ay; laz = az; lbx = bx; lby = by; lbz = bz;
            lc = c; la = a; lu = u;
        }
    }

    /** Swirl quad at the start of the current, lying in the cross-section
     *  plane and spinning in it. */
    private static void mouth(VertexConsumer vc, Tube t, Vec3 cam, float time, boolean pack) {
        float[] p = t.p(), nr = t.normals(), bn = t.binormals();
        float ox0 = p[0] - (float) cam.x, oy0 = p[1] - (float) cam.y, oz0 = p[2] - (float) cam.z;
        float camD = Mth.sqrt(ox0 * ox0 + oy0 * oy0 + oz0 * oz0);
        float a = smoothstep(1f, 4f, camD) * 0.9f;
        if (a <= 0.01f) return;  // too close to the camera
        float spin = time * 1.6f;
        float cs = MOUTH_R * Mth.cos(spin), sn = MOUTH_R * Mth.sin(spin);
        // e and h are the normal and binormal rotated by spin, each scaled to MOUTH_R, so the quad
        // spins in the cross-section plane.
        float ex = cs * nr[0] + sn * bn[0], ey = cs * nr[1] + sn * bn[1], ez = cs * nr[2] + sn * bn[2];
        float hx = -sn * nr[0] + cs * bn[0], hy = -sn * nr[1] + cs * bn[1], hz = -sn * nr[2] + cs * bn[2];
        float c = 1.1f;
        vertex(vc, ox0 - ex - hx, oy0 - ey - hy, oz0 - ez - hz, c, a, 0f, 0f, pack);
        vertex(vc, ox0 + ex - hx, oy0 + ey - hy, oz0 + ez - hz, c, a, 1f, 0f, pack);
        vertex(vc, ox0 + ex + hx, oy0 + ey + hy, oz0 + ez + hz, c, a, 1f, 1f, pack);
        vertex(vc, ox0 - ex + hx, oy0 - ey + hy, oz0 - ez + hz, c, a, 0f, 1f, pack);
    }

    private static void vertex(VertexConsumer vc, float x, float y, float z,
                               float c, float a, float u, float v, boolean pack) {
        // c may exceed 1. Clamping happens only after the optional pack remap.
        float r = R * c, g = G * c, b = B * c;
        if (pack) {
            r = forPack(r);
            g = forPack(g);
            b = forPack(b);
        }
        vc.addVertex(x, y, z)
                .setColor(Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f), Mth.clamp(a, 0f, 1f))
                .setUv(u, v)
                .setLight(0xF000F0)  // full brightness
                .setNormal(0f, 1f, 0f);
    }

    /** Remap a colour channel when a shader pack is active: decode from
     *  gamma 2.2, compress the highlights, and re-encode. */
    private static float forPack(float shown) {
        // The cap at 0.985 keeps 1 - y*y positive so the square root never reaches zero. Worked
        // number: an input of 1.0 gives y 0.985, q about 1.43, and an output of about 0.63. An
        // input of 0.5 comes out near 0.14.
        float y = Math.min(0.985f, (float)Math.pow(Math.max(shown, 0.0f), 2.2d));
        float q = y / (4.0f * Mth.sqrt(1.0f - y * y));
        return (float)Math.pow(q / 4.0f, 1.0d / 2.2d);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // edge0 must differ from edge1, or the division makes the result NaN.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static RenderType beam(String name, ResourceLocation texture) {
        return RenderType.create(
                "binding_" + name,
                DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false));
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/" + name + ".png");
    }
}
