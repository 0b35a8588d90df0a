/*
 * Builds the Singing Star and its falling comet from textured quads written into the vertex
 * consumers a Layers supplies. star draws fifteen shards, each in two passes: a lit solid crystal
 * and a full-bright glow copy. It then draws two core sprites, and mode and modeAge drive descent
 * height, brightness, shard break-off and core collapse. falling draws the comet's trail, head
 * sprite and a flat ring, then a shrinking flash once age reaches 36. shard, corner and quad build
 * the faceted geometry, while sprite and trail build camera-facing quads from the camera rotation
 * that Layers provides.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the Singing Star from shapes — crystal shards, star core, trail, ring. */
public final class SingingStarDrawing {
    private SingingStarDrawing() {}

    static final ResourceLocation CRYSTAL = Layers.texture("singing_star");
    static final ResourceLocation CRYSTAL_GLOW = Layers.texture("singing_star_glow");
    static final ResourceLocation CORE = Layers.texture("star_core");
    static final ResourceLocation TRAIL = Layers.texture("star_trail");
    static final ResourceLocation RING = Layers.texture("star_ring");

    /**
     * Shard 0 is the long near-vertical spine, shards 1 to 6 the middle ring and 7 to 14 the short
     * outer spikes; changing the count changes which shards the crack rules snap.
     */
    private static final int SHARDS = 15;

    /** The star in its current state: descending, singing, cracking, dying or gone. */
    public static void star(PoseStack pose, Layers layers, float phase, byte mode, float modeAge,
                            int cracks, float hurt, int seed, int light) {
        boolean pack = layers.pack();
        float hover = 0;
        // In mode 0 the star hangs above its position and eases down: modeAge 0 gives 90, modeAge
        // 30 gives t 0.5 and 90*(1-0.25)=67.5, and from 60 on the offset is 0.
        if (mode == 0) {
            float t = Mth.clamp(modeAge / 60f, 0, 1);
            hover = 90 * (1 - t * t);
        }
        // dying ramps from 0 to 1 over modeAge 0 to 80 in mode 3, and fading over 0 to 60 in mode
        // 4; both stay 0 in every other mode.
        float dying = mode == 3 ? Mth.clamp(modeAge / 80f, 0, 1) : 0;
        float fading = mode == 4 ? Mth.clamp(modeAge / 60f, 0, 1) : 0;
        // Mode 1 pulses brightness between 0.5 and 1.0, mode 2 holds it at 0.35 and all other
        // modes at 0.6, and fading then scales it toward zero.
        float brightness = mode == 1 ? 0.75f + 0.25f * Mth.sin(phase * 0.16f)
                : mode == 2 ? 0.35f : 0.6f;
        brightness *= 1 - fading;

        // Any hurt above zero selects the damage-tint overlay, which only the solid crystal pass
        // uses.
        int overlay = OverlayTexture.pack(0, hurt > 0);
        pose.pushPose();
        // Every part below, core and trail included, is lifted by hover, and popPose at the end
        // restores the caller's pose.
        pose.translate(0, hover, 0);

        if (hover > 0.1f) {
            // While the star is still high, a streak runs upward from the core at y 1.9, hover
            // plus 20 long and capped at 60, so hover 30 gives 50.
            trail(pose, layers, pack, 0, 1.9f, 0, 0, Math.min(60, hover + 20), 0, 1.1f, 1f);
        }

        // Seeding from the entity id keeps one star's shard layout fixed across frames while
        // varying it between stars; the random draws must stay in this order per shard or the
        // layout shifts.
        RandomSource r = RandomSource.create(seed * 31L + 7);
        VertexConsumer crystal = layers.solid(CRYSTAL);
        VertexConsumer inner = layers.eyes(CRYSTAL_GLOW);
        // The glow tint comes from brightness: brightness 0.6 with no dying gives 255*0.68=173.4,
        // truncated to 173, and dying at 1 cuts that to 40 percent.
        int shine = EarthEyeDrawing.gray((int) (255 * (0.2f + 0.8f * brightness) * (1 - 0.6f * dying)));

        for (int i = 0; i < SHARDS; i++) {
            // Tilt is the angle from straight up: 0.05 for the spine, 0.3 to 0.65 radians for the
            // middle shards and 0.75 to 1.25 for the outer ones.
            float tilt = i == 0 ? 0.05f : i < 7 ? 0.3f + 0.35f * r.nextFloat() : 0.75f + 0.5f * r.nextFloat();
            // 2.39996 radians is the golden angle, so successive shards spread evenly around the
            // vertical, plus up to 0.4 of jitter.
            float round = i * 2.39996f + r.nextFloat() * 0.4f;
            float length = i == 0 ? 3.3f : i < 7 ? 1.9f + 0.8f * r.nextFloat() : 0.9f + 0.7f * r.nextFloat();
            float width = i == 0 ? 0.42f : i < 7 ? 0.3f + 0.08f * r.nextFloat() : 0.18f + 0.08f * r.nextFloat();
            // Cracks break shards cumulatively: 1 snaps indices 2, 7 and 12, 2 adds 4, 9 and 14,
            // and 3 adds every odd index; a snapped shard keeps 45 percent of its length and gets
            // a flat cap.
            boolean snapped = (cracks >= 1 && i % 5 == 2) || (cracks >= 2 && i % 5 == 4) || (cracks >= 3 && i % 2 == 1);
            if (snapped) {
                length *= 0.45f;
            }
            Vector3f dir = new Vector3f(Mth.sin(tilt) * Mth.cos(round), Mth.cos(tilt),
                    Mth.sin(tilt) * Mth.sin(round));
            // Shards start 0.25 out along their direction from a center 1.2 above the origin.
            Vector3f base = new Vector3f(dir).mul(0.25f).add(0, 1.2f, 0);
            if (dying > 0) {
                // Shards hold still until dying passes 0.55, then fly outward up to 6 units and
                // shrink to 30 percent length; dying 0.775 gives fly 0.5, so 1.5 units out at 65
                // percent length.
                float fly = Math.max(0, (dying - 0.55f) / 0.45f);
                base.add(new Vector3f(dir).mul(fly * fly * 6));
                length *= 1 - fly * 0.7f;
            }
            // Both calls use the same geometry: the lit crystal texture in white (-1) with the
            // damage overlay, then the glow texture at full brightness tinted by shine.
            shard(pose, crystal, base, dir, length, width, round, snapped, -1, light, overlay);
            shard(pose, inner, base, dir, length, width, round, snapped, shine,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }

        // core — swells while dying, then collapses to nothing at the end
        float coreSize = (1.1f + 0.25f * brightness + (dying > 0.5f ? (dying - 0.5f) * 8 : 0))
                * (1 - fading) * (dying > 0.9f ? (1 - dying) * 10 : 1);
        // The core grows by 8 per unit of dying past 0.5, is scaled by 1-fading, and past dying
        // 0.9 falls linearly to zero; dying 0.95 adds 3.6 and halves the sum. The threshold skips
        // sprites too small to see.
        if (coreSize > 0.01f) {
            // An inner core sits at height 1.9, and a wider, dimmer, bluer halo sits at 2.3.
            sprite(pose, layers, pack, 0, 1.9f, 0, coreSize * 1.9f, 0.85f * brightness + 0.15f,
                    0.9f, 0.95f, 1f);
            sprite(pose, layers, pack, 0, 2.3f, 0, coreSize * 4.6f, 0.4f * brightness, 0.8f, 0.87f, 1f);
        }

        pose.popPose();
    }

    /** The shooting star — a comet with a pale blue trail. */
    public static void falling(PoseStack pose, Layers layers, float age, Vector3f at, Vector3f before) {
        boolean pack = layers.pack();
        // Until age 36 the comet is drawn at its position; after that only a flash at a fixed
        // point 0.6 up from the origin remains.
        if (age < 36) {
            float dx = before.x - at.x, dy = before.y - at.y, dz = before.z - at.z;
            float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            // A zero gap, as when the star has not moved, would divide by zero, so the trail is
            // skipped.
            if (len > 0.01f) {
                // The trail points back toward before and is stretched to at least 6 units or
                // three times the gap, whichever is larger: a gap of 1 gives 6, and a gap of 4
                // gives 12.
                float scale = Math.max(6f, len * 3) / len;
                trail(pose, layers, pack, at.x, at.y + 0.5f, at.z, dx * scale, dy * scale, dz * scale,
                        0.7f, 1f);
            }
            sprite(pose, layers, pack, at.x, at.y + 0.5f, at.z, 1.6f, 1f, 0.9f, 0.95f, 1f);
            // From age 6 a flat 5 by 5 ring at y 0.06 around the pose origin, not around at,
            // brightens from 0.35 to 1 by age 36.
            if (age >= 6) {
                float f = (age - 6) / 30f;
                float r = 2.5f, b = 0.35f + 0.65f * f, y = 0.06f;
                VertexConsumer vc = layers.glow(RING);
                PoseStack.Pose p = pose.last();
                Glow.vertex(vc, p, -r, y, -r, 0.8f * b, 0.85f * b, b, 1, 0, 0, pack);
                Glow.vertex(vc, p, -r, y, r, 0.8f * b, 0.85f * b, b, 1, 0, 1, pack);
                Glow.vertex(vc, p, r, y, r, 0.8f * b, 0.85f * b, b, 1, 1, 1, pack);
                Glow.vertex(vc, p, r, y, -r, 0.8f * b, 0.85f * b, b, 1, 1, 0, pack);
            }
        } else {
            // The flash shrinks from size 5 toward 1 and dims to nothing over 8 units of age, and
            // nothing is drawn once f reaches 0.
            float f = 1 - Mth.clamp((age - 36) / 8f, 0, 1);
            if (f > 0) {
                sprite(pose, layers, pack, 0, 0.6f, 0, 4 * f + 1, f, 0.9f, 0.95f, 1f);
            }
        }
    }

    /** A shard is four facets narrowing to a point, with a flat cap when snapped. */
    private static void shard(PoseStack pose, VertexConsumer vc, Vector3f base, Vector3f dir,
                              float length, float width, float spin, boolean snapped,
                              int argb, int light, int overlay) {
        // When dir is nearly vertical, as for the spine, the cross product vanishes, so the x axis
        // is used instead.
        Vector3f side = new Vector3f(dir).cross(0, 1, 0);
        if (side.lengthSquared() < 0.0001f) {
            side.set(1, 0, 0);
        }
        // Spinning side around dir turns each shard's square cross-section differently, and other
        // completes an orthonormal frame with side and dir.
        side.normalize().rotateAxis(spin, dir.x, dir.y, dir.z);
        Vector3f other = new Vector3f(dir).cross(side).normalize();

        // Each face is two quads: from the base at full width to a shoulder at 72 percent of the
        // length and 85 percent width, then to the tip at zero width, or 60 percent width when
        // snapped.
        Vector3f mid = new Vector3f(dir).mul(length * 0.72f).add(base);
        Vector3f tip = new Vector3f(dir).mul(length).add(base);
        float wMid = width * 0.85f;
        float wTip = snapped ? width * 0.6f : 0;

        PoseStack.Pose p = pose.last();
        for (int f = 0; f < 4; f++) {
            // Corners sit at 45, 135, 225 and 315 degrees around the axis, and each face's normal
            // is the average of its two corner directions.
            float a0 = f * 1.5707964f + 0.7853982f, a1 = (f + 1) * 1.5707964f + 0.7853982f;
            Vector3f c0 = corner(side, other, a0), c1 = corner(side, other, a1);
            Vector3f normal = new Vector3f(c0).add(c1).normalize();
            // Each face covers a quarter of the texture in U; V runs 0 to 0.72 on the lower quad
            // and 0.72 to 1 on the upper, matching the shoulder's length fraction.
            quad(p, vc,
                    new Vector3f(c0).mul(width).add(base), new Vector3f(c1).mul(width).add(base),
                    new Vector3f(c1).mul(wMid).add(mid), new Vector3f(c0).mul(wMid).add(mid),
                    normal, f * 0.25f, (f + 1) * 0.25f, 0, 0.72f, argb, light, overlay);
            quad(p, vc,
                    new Vector3f(c0).mul(wMid).add(mid), new Vector3f(c1).mul(wMid).add(mid),
                    new Vector3f(c1).mul(wTip).add(tip), new Vector3f(c0).mul(wTip).add(tip),
                    normal, f * 0.25f, (f + 1) * 0.25f, 0.72f, 1, argb, light, overlay);
        }
        if (snapped) {
            Vector3f[] c = new Vector3f[4];
            for (int f = 0; f < 4; f++) {
                c[f] = corner(side, other, f * 1.5707964f + 0.7853982f).mul(wTip).add(tip);
            }
            // The cap reuses the tip corners, faces along dir and samples a small patch of the
            // texture.
            quad(p, vc, c[0], c[1], c[2], c[3], dir, 0, 0.25f, 0.9f, 1, argb, light, overlay);
        }
    }

    /**
     * Returns a new vector at angle a in the plane of side and other, leaving both inputs
     * unchanged.
     */
    private static Vector3f corner(Vector3f side, Vector3f other, float a) {
        return new Vector3f(side).mul(Mth.cos(a)).add(new Vector3f(other).mul(Mth.sin(a)));
    }

    /**
     * Emits a, b, c, d in that order with UVs at the rectangle's corners; all four vertices share
     * one normal, so each quad is shaded flat.
     */
    private static void quad(PoseStack.Pose p, VertexConsumer vc,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d, Vector3f n,
                             float u0, float u1, float v0, float v1, int argb, int light, int overlay) {
        vc.addVertex(p, a.x, a.y, a.z).setColor(argb).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(p, n.x, n.y, n.z);
        vc.addVertex(p, b.x, b.y, b.z).setColor(argb).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(p, n.x, n.y, n.z);
        vc.addVertex(p, c.x, c.y, c.z).setColor(argb).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(p, n.x, n.y, n.z);
        vc.addVertex(p, d.x, d.y, d.z).setColor(argb).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(p, n.x, n.y, n.z);
    }

    /** A camera-facing glow sprite. */
    static void sprite(PoseStack pose, Layers layers, boolean pack, float x, float y, float z,
                       float size, float bright, float r, float g, float b) {
        VertexConsumer vc = layers.glow(CORE);
        pose.pushPose();
        pose.translate(x, y, z);
        // Rotating by the camera quaternion after the translate makes the square face the viewer,
        // and the push and pop keep the caller's pose unchanged.
        pose.mulPose(new Quaternionf(layers.camera()));
        PoseStack.Pose p = pose.last();
        float h = size * 0.5f;
        Glow.vertex(vc, p, -h, -h, 0, r * bright, g * bright, b * bright, 1, 0, 1, pack);
        Glow.vertex(vc, p, h, -h, 0, r * bright, g * bright, b * bright, 1, 1, 1, pack);
        Glow.vertex(vc, p, h, h, 0, r * bright, g * bright, b * bright, 1, 1, 0, pack);
        Glow.vertex(vc, p, -h, h, 0, r * bright, g * bright, b * bright, 1, 0, 0, pack);
        pose.popPose();
    }

    /** A fading streak from (x,y,z) along (dx,dy,dz). */
    static void trail(PoseStack pose, Layers layers, boolean pack, float x, float y, float z,
                      float dx, float dy, float dz, float width, float bright) {
        Vector3f along = new Vector3f(dx, dy, dz);
        float length = along.length();
        // Streaks shorter than 0.1 are skipped, which also avoids dividing by a zero length.
        if (length < 0.1f) {
            return;
        }
        along.div(length);
        // Widening across the camera's facing makes the streak read as a ribbon from any view; if
        // along points at the camera the cross product vanishes, and x is used.
        Vector3f toCam = new Vector3f(0, 0, 1).rotate(layers.camera());
        Vector3f side = new Vector3f(along).cross(toCam);
        if (side.lengthSquared() < 0.0001f) {
            side.set(1, 0, 0);
        }
        side.normalize().mul(width * 0.5f);
        VertexConsumer vc = layers.glow(TRAIL);
        PoseStack.Pose p = pose.last();
        float tx = x + along.x * length, ty = y + along.y * length, tz = z + along.z * length;
        float c = bright;
        // The base vertices carry the full tint, and the far end is black at 30 percent width, so
        // the streak tapers and fades along its length.
        Glow.vertex(vc, p, x - side.x, y - side.y, z - side.z, 0.85f * c, 0.9f * c, c, 1, 0, 0, pack);
        Glow.vertex(vc, p, x + side.x, y + side.y, z + side.z, 0.85f * c, 0.9f * c, c, 1, 1, 0, pack);
        Glow.vertex(vc, p, tx + side.x * 0.3f, ty + side.y * 0.3f, tz + side.z * 0.3f, 0, 0, 0, 0, 1, 1, pack);
        Glow.vertex(vc, p, tx - side.x * 0.3f, ty - side.y * 0.3f, tz - side.z * 0.3f, 0, 0, 0, 0, 0, 1, pack);
    }
}
