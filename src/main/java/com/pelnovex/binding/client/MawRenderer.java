package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.entity.MawEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * <p>Renders the Maw as a tall swaying tube of flesh with an open mouth at the crown: a throat
 * disc, an outer and an inner ring of teeth, and a glowing overlay pass.</p>
 *
 * <p>Once risen, a ring of side-arms is drawn around the body as {@link TentacleMesh#tube}s with
 * the eldritch tentacle skin and glow.</p>
 */
public class MawRenderer extends EntityRenderer<MawEntity> {
    private static final ResourceLocation MAW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/maw.png");
    private static final ResourceLocation MAW_GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/maw_glow.png");

    // Body spine segments and tube sides.
    private static final int SEGMENTS = 12;
    private static final int SIDES = 16;

    /** Ring of long teeth around the open maw, and a shorter inner ring behind them. */
    private static final int TEETH = 16;

    private static final int INNER_TEETH = 11;

    /** Side-arms: medium tentacles around the body. */
    private static final int ARMS = 6;

    /** Height of the body tube. */
    private static final float HEIGHT = 6.3F;

    /** Base radius of the body tube; the crown widens a little as the mouth opens. */
    private static final float RADIUS = 2.0F;

    private static final float SURFACE = 2.4F;

    public MawRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The Maw casts no ground shadow.
        this.shadowRadius = 0.0F;
    }

    /**
     * How far the mouth is open: from a slow idle breath up to 1 for wide open, shaped per attack
     * over its remaining ticks.
     */
    static float mouthOpen(MawEntity maw, float partialTick) {
        // The attack counter counts down to zero, so subtracting partialTick moves it smoothly
        // between ticks.
        float t = maw.attackTicks() - partialTick;
        // Idle breath stays between 0.03 and 0.13. Every clamp below uses it as a floor except the
        // end of attack 3.
        float idle = 0.08F + 0.05F * Mth.sin((maw.tickCount + partialTick) * 0.07F);
        return switch (maw.attack()) {
            // Opens from t=14 and reaches the 0.75 cap at t=9.5. It holds there, then closes
            // linearly over the last 6 ticks.
            case 1 ->
                    t > 6 ? Mth.clamp((14 - t) / 6.0F, idle, 0.75F) : Mth.clamp((t / 6.0F) * 0.75F, idle, 0.75F);
            // Fully open by t=19 and held until t=4, then closed over 4 ticks.
            case 2 -> t > 4 ? Mth.clamp((24 - t) / 5.0F, idle, 1.0F) : Mth.clamp(t / 4.0F, idle, 1.0F);
            // Fully open by t=5. Between t=5 and t=3 it snaps to 0, below the idle floor, and
            // stays shut for the last 3 ticks.
            case 3 -> t > 5 ? Mth.clamp((12 - t) / 7.0F, idle, 1.0F)
                            : t > 3 ? Mth.clamp((t - 3) / 2.0F, 0.0F, 1.0F) : 0.0F;
            // Opens over the first 8 of 70 ticks, fully open at t=62, and closes over the last 8.
            case 4 -> t > 8 ? Mth.clamp((70 - t) / 8.0F, idle, 1.0F) : Mth.clamp(t / 8.0F, idle, 1.0F);
            default -> idle;
        };
    }

    @Override
    public void render(MawEntity maw, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float time = maw.tickCount + partialTick;
        float open = mouthOpen(maw, partialTick);
        float risen = maw.risen(partialTick);
        // Red damage tint while hurt or dying.
        int overlay = OverlayTexture.pack(0, maw.hurtTime > 0 || maw.deathTime > 0);

        // Forward direction; the body leans along it during attack 3.
        float bodyYaw = Mth.rotLerp(partialTick, maw.yBodyRotO, maw.yBodyRot) * Mth.DEG_TO_RAD;
        Vector3f front = new Vector3f(-Mth.sin(bodyYaw), 0, Mth.cos(bodyYaw));
        // Progress runs from 0 to 1 as attack 3 counts down from 12. The sine peaks at 1.4 with 6
        // ticks left. Scaled by f squared below, the base stays put and only the upper body tips.
        float lean = maw.attack() == 3
                ? Mth.sin(Mth.clamp((12 - maw.attackTicks() + partialTick) / 12.0F, 0.0F, 1.0F) * Mth.PI) * 1.4F
                : 0.0F;
        float roar = maw.attack() == 2 || maw.attack() == 4
                ? 1.0F : 0.0F;

        PoseStack.Pose p = pose.last();

        // The body spine, with a middle bulge, a slight taper and a crown that widens with the mouth.
        List<Vector3f> spine = new ArrayList<>();
        float[] radii = new float[SEGMENTS + 1];
        float breathe = 1.0F + 0.03F * Mth.sin(time * 0.08F);
        for (int i = 0; i <= SEGMENTS; i++) {
            float f = i / (float) SEGMENTS;
            // This is zero at the base, so the root never drifts, while the crown wanders up to
            // 0.18.
            float sway = 0.18F * f * f;
            float x = Mth.sin(time * 0.031F + f * 2.0F) * sway + front.x * lean * f * f;
            float z = Mth.cos(time * 0.027F + f * 1.7F) * sway + front.z * lean * f * f;
            spine.add(new Vector3f(x, f * HEIGHT, z));
            float bulge = 0.22F * Mth.sin(f * Mth.PI * 0.95F);
            // Crown example: 2.0 + 0.034 bulge - 0.25 taper + 0.12 + 0.25*open gives about 1.92 at
            // idle and 2.15 fully open, before breathing.
            radii[i] = (RADIUS + bulge - 0.25F * f * f * f + (i == SEGMENTS ? (0.12F + 0.25F * open) : 0.0F)) * breathe;
        }
        float pulse = 0.55F + 0.45F * Mth.sin(time * 0.1F);
        // Pulse keeps alpha between about 25 and 255. During death it falls to 0 by tick 40, and
        // Math.max stops it going negative.
        int alpha = (int) (255 * pulse * (maw.deathTime > 0 ? Math.max(0.0F, 1.0F - maw.deathTime / 40.0F) : 1.0F));
        // Every ARGB channel takes the same byte, so brightness and opacity fade together.
        int glowColor = (alpha << 24) | (alpha << 16) | (alpha << 8) | alpha;
        // The glow uses a copy, leaving the body radii unchanged. Being 0.8% wider puts it just
        // outside the body skin.
        float[] glowRadii = radii.clone();
        for (int i = 0; i < glowRadii.length; i++) {
            glowRadii[i] *= 1.008F;
        }

        // Orthonormal basis at the crown: up along the last spine segment, u1/u2 spanning the mouth plane.
        Vector3f top = spine.get(SEGMENTS);
        Vector3f below = spine.get(SEGMENTS - 1);
        Vector3f up = new Vector3f(top).sub(below).normalize();
        // The reference axis must not be near-parallel to up, or the projection below shrinks to
        // zero length.
        Vector3f side = Math.abs(up.x) < 0.9F ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
        Vector3f u1 = side.sub(new Vector3f(up).mul(side.dot(up))).normalize();
        Vector3f u2 = new Vector3f(up).cross(u1).normalize();
        float rim = radii[SEGMENTS];
        // The throat sinks deeper and the teeth splay outward as the mouth opens.
        Vector3f throat = new Vector3f(top).sub(new Vector3f(up).mul(0.25F + 0.5F * open));

        VertexConsumer body = buffers.getBuffer(RenderType.entityCutoutNoCull(MAW));
        // A colour of -1 is opaque white, which leaves the texture untinted.
        TentacleMesh.tube(p, body, spine, radii, SIDES, -1, light, overlay, 0.0F, 0.5F);

        // Floor of the gullet, and the two rings of teeth above it.
        disc(p, body, throat, u1, u2, up, rim * 0.98F, light, overlay, -1);
        for (int k = 0; k < TEETH; k++) {
            float ang = k * Mth.TWO_PI / TEETH;
            // k*7%3 cycles 0, 1, 2, so tooth lengths repeat 1.0, 1.25, 1.5. Splay goes from about
            // -0.62 (leaning in) at idle to 0.85 outward when fully open.
            tooth(p, body, top, u1, u2, up, ang, rim * 0.93F, 1.00F + 0.25F * (k * 7 % 3), 0.20F, -0.75F + 1.6F * open, light, overlay);
        }
        for (int k = 0; k < INNER_TEETH; k++) {
            // The half-step offset staggers the inner ring. These teeth stand 0.15 below the crown
            // and splay at most 0.3.
            float ang = (k + 0.5F) * Mth.TWO_PI / INNER_TEETH;
            tooth(p, body, new Vector3f(top).sub(new Vector3f(up).mul(0.15F)), u1, u2, up, ang, rim * 0.68F, 0.65F, 0.14F, -0.9F + 1.2F * open, light, overlay);
        }

        VertexConsumer bodyGlow = buffers.getBuffer(RenderType.eyes(MAW_GLOW));
        // 15728880 is full-bright packed light, so the glow ignores world lighting.
        TentacleMesh.tube(p, bodyGlow, spine, glowRadii, SIDES, glowColor, 15728880, OverlayTexture.NO_OVERLAY, 0.0F, 0.5F);
        // Lifted 0.01 above the throat disc so the two surfaces don't coincide.
        disc(p, bodyGlow, new Vector3f(throat).add(new Vector3f(up).mul(0.01F)), u1, u2, up, rim * 0.98F, 15728880, OverlayTexture.NO_OVERLAY, glowColor);

        // The side-arms: medium tentacles ringing the body, growing with how far it has risen and
        // shrinking away while it dies.
        List<List<Vector3f>> arms = new ArrayList<>();
        List<float[]> armRadii = new ArrayList<>();
        for (int k = 0; k < ARMS; k++) {
            float ang = k * Mth.TWO_PI / ARMS + 0.3F;
            // k*5%3 gives 0, 2, 1 repeating, so lengths cycle 4.5, 5.7, 5.1. They are then scaled
            // by risen and by a death fade that ends at tick 30, ten ticks before the body glow.
            float length = (4.5F + 1.2F * (k * 5 % 3) / 2.0F) * risen
                    * (maw.deathTime > 0 ? Math.max(0.0F, 1.0F - maw.deathTime / 30.0F) : 1.0F);
            // Arms shorter than 0.3 are skipped, so the list can be empty early in rising or late
            // in dying.
            if (length < 0.3F) {
                continue;
            }
            float armSway = 0.09F + 0.1F * roar + 0.04F * (maw.hurtTime > 0 ? 1.0F : 0.0F);
            List<Vector3f> arm = TentacleMesh.spine(14, length, time * (1.0F + roar), k * 2.1F + maw.getId(),
                    armSway, 0.14F + 0.1F * roar, ang);
            float[] r = new float[arm.size()];
            float bx = Mth.cos(ang) * 2.7F;
            float bz = Mth.sin(ang) * 2.7F;
            for (int i = 0; i < arm.size(); i++) {
                float f = (float) i / (arm.size() - 1);
                // Shifts the spine points in place to a root ring of radius 2.7 at height 1.8,
                // outside the 2.0 body radius.
                arm.get(i).add(bx, 1.8000001F, bz);
                // Tapers from 0.55 to 0.05. The 0.8 exponent thins it faster near the root, e.g.
                // f=0.5 gives about 0.26.
                r[i] = Mth.lerp((float) Math.pow(f, 0.8), 0.55F, 0.05F);
            }
            arms.add(arm);
            armRadii.add(r);
        }
        // All skin tubes go in before any glow tube, so each buffer is requested once and filled
        // in one run.
        if (!arms.isEmpty()) {
            VertexConsumer hide = buffers.getBuffer(RenderType.entityCutoutNoCull(EldritchTentacleRenderer.SKIN));
            for (int k = 0; k < arms.size(); k++) {
                TentacleMesh.tube(p, hide, arms.get(k), armRadii.get(k), 8, -1, light, overlay, 0.0F, 0.6F);
            }
            VertexConsumer veins = buffers.getBuffer(RenderType.eyes(EldritchTentacleRenderer.GLOW));
            for (int k = 0; k < arms.size(); k++) {
                float[] armGlow = armRadii.get(k).clone();
                for (int i = 0; i < armGlow.length; i++) {
                    armGlow[i] *= 1.02F;
                }
                TentacleMesh.tube(p, veins, arms.get(k), armGlow, 8, glowColor, 15728880, OverlayTexture.NO_OVERLAY, 0.0F, 0.6F);
            }
        }

        super.render(maw, yaw, partialTick, pose, buffers, light);
    }

    /** A flat disc of radius r around c in the u1/u2 plane, facing n. */
    private static void disc(PoseStack.Pose p, VertexConsumer vc, Vector3f c, Vector3f u1,
                             Vector3f u2, Vector3f n, float r, int light, int overlay, int color) {
        // Twenty wedges, each a quad with the centre vertex doubled.
        int sides = 20;
        for (int k = 0; k < sides; k++) {
            float a0 = k * Mth.TWO_PI / sides;
            float a1 = (k + 1) * Mth.TWO_PI / sides;
            Vector3f rim0 = new Vector3f(c).add(new Vector3f(u1).mul(Mth.cos(a0) * r)).add(new Vector3f(u2).mul(Mth.sin(a0) * r));
            Vector3f rim1 = new Vector3f(c).add(new Vector3f(u1).mul(Mth.cos(a1) * r)).add(new Vector3f(u2).mul(Mth.sin(a1) * r));
            vertex(p, vc, c, 0.25F, 0.75F, n, light, overlay, color);
            vertex(p, vc, c, 0.25F, 0.75F, n, light, overlay, color);
            // Rim UVs trace a circle of radius 0.24 around (0.25, 0.75) in the texture.
            vertex(p, vc, rim0, 0.25F + Mth.cos(a0) * 0.24F, 0.75F + Mth.sin(a0) * 0.24F, n, light, overlay, color);
            vertex(p, vc, rim1, 0.25F + Mth.cos(a1) * 0.24F, 0.75F + Mth.sin(a1) * 0.24F, n, light, overlay, color);
        }
    }

    /** One tooth: a four-sided pyramid standing on the ring, tilted outward by splay. */
    private static void tooth(PoseStack.Pose p, VertexConsumer vc, Vector3f center, Vector3f u1,
                              Vector3f u2, Vector3f up, float ang, float ringRadius, float length,
                              float half, float splay, int light, int overlay) {
        Vector3f radial = new Vector3f(u1).mul(Mth.cos(ang)).add(new Vector3f(u2).mul(Mth.sin(ang)));
        Vector3f tangent = new Vector3f(up).cross(radial).normalize();
        Vector3f base = new Vector3f(center).add(new Vector3f(radial).mul(ringRadius));
        // Negative splay tips the tooth inward over the mouth; positive tips it outward.
        Vector3f dir = new Vector3f(up).add(new Vector3f(radial).mul(splay)).normalize();
        Vector3f tip = new Vector3f(base).add(new Vector3f(dir).mul(length));

        Vector3f[] corners = {
                new Vector3f(base).add(new Vector3f(radial).mul(half)).add(new Vector3f(tangent).mul(half)),
                new Vector3f(base).add(new Vector3f(radial).mul(half)).sub(new Vector3f(tangent).mul(half)),
                new Vector3f(base).sub(new Vector3f(radial).mul(half)).sub(new Vector3f(tangent).mul(half)),
                new Vector3f(base).sub(new Vector3f(radial).mul(half)).add(new Vector3f(tangent).mul(half)),
        };
        for (int s = 0; s < 4; s++) {
            Vector3f a = corners[s];
            Vector3f b = corners[(s + 1) % 4];
            Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(tip).sub(a)).normalize();
            vertex(p, vc, a, 0.52F, 1.00F, n, light, overlay, -1);
            vertex(p, vc, b, 0.74F, 1.00F, n, light, overlay, -1);
            vertex(p, vc, tip, 0.63F, 0.52F, n, light, overlay, -1);
            vertex(p, vc, tip, 0.63F, 0.52F, n, light, overlay, -1); // tip doubled: a triangle as a quad
        }
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer vc, Vector3f pos, float u, float v,
                               Vector3f n, int light, int overlay, int color) {
        vc.addVertex(p, pos.x, pos.y, pos.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(p, n.x, n.y, n.z);
    }

    @Override
    public ResourceLocation getTextureLocation(MawEntity maw) {
        return MAW;
    }
}
