package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.yog.YogSnareEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a snare ring: a spinning outer band and a dimmer inner band, a disc filling the
 * ring for kind 2 and, for kind 0, a fading upright wall while it arms.
 */
public class YogSnareRenderer extends EntityRenderer<YogSnareEntity> {
    // Ring brightness factor, passed through underPack.
    static final float BRIGHT = 0.75f;

    // Wall height with a glow pack.
    static final float WALL_H = 2.2f;

    // Wall alpha factor, passed through underPack.
    static final float WALL = 0.70f;
    static final float WALL_H_PLAIN = 3.0f;  // wall height without a glow pack

    public YogSnareRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(YogSnareEntity ring, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        float age = ring.tickCount + partialTick;
        boolean pack = Glow.pack();

        PoseStack.Pose p = pose.last();
        //   kind 0: arms over 40 ticks, then fades and collapses inward.
        //   kind 2: a hole that grows in and fades over its life.
        //   other : a ring that grows in and fades over its life.
        Vec3 n = ring.normal();
        // The reference axis must not be near the normal, or the projection below would collapse.
        Vec3 ref = Math.abs(n.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // a lies in the ring plane. b = n × a is the second in-plane axis.
        Vec3 a = ref.subtract(n.scale(ref.dot(n))).normalize();
        Vec3 b = n.cross(a);

        float radius = 2f;
        float bright, heat;
        byte kind = ring.kind();
        if (kind == 0) {
            // k ramps from 0 to 1 over the first 40 ticks, for example age 20 gives 0.5. a2 counts
            // ticks after arming.
            float k = Mth.clamp(age / 40f, 0f, 1f);
            float a2 = Math.max(0f, age - 40f);
            heat = k;
            // Arming: a flickering bloom. Afterwards: dies over 10 ticks while the radius
            // collapses inward.
            bright = age < 40f
                    ? 0.7f + 1.1f * k * k + 0.15f * Mth.sin(age * (0.5f + k))
                    : 2.2f * Math.max(0f, 1f - a2 / 10f);
            // Arming grows the radius from 0.8 at age 0 to full 2.0 at age 4.8. Afterwards it
            // shrinks to 0.8 within 4 ticks.
            radius *= age < 40f
                    ? Math.min(1f, 0.4f + age / 8f)
                    : 1f - 0.6f * Math.min(1f, a2 / 4f);
        } else {
            float life = ring.life();
            heat = 1f;
            // Reaches zero at age == life. Past that, bright is negative and the threshold below
            // skips drawing.
            bright = 1.6f * (1f - age / life);
            // Kind 2 grows from 0 to 1.3 over 4 ticks. Others grow from 1.2 to 2.0 over 5 ticks.
            radius = kind == 2 ? 1.3f * Math.min(1f, age / 4f) : 2f * (0.6f + 0.4f * Math.min(1f, age / 5f));
        }
        bright *= YogRenderer.underPack(BRIGHT, pack);
        // After kind 0 arms, bright hits 0 ten ticks later, at age 50, and the snare stops
        // drawing.
        if (bright <= 0.01f) {
            return;
        }
        // Heat shifts the tint from pink toward near white.
        float r = bright, g = Mth.lerp(heat, 0.32f, 0.78f) * bright, bl = Mth.lerp(heat, 0.5f, 0.82f) * bright;

        // Kind 2: a disc filling the ring.
        if (kind == 2) {
            VertexConsumer disc = buffers.getBuffer(Glow.type(YogRenderer.ELSEWHERE));
            YogMesh.disc(p, disc, 0, 0, 0, a.x, a.y, a.z, b.x, b.y, b.z,
                    radius * 0.92, 24, age * 0.05f, new float[] {0f, 0f, 1f, 1f},
                    0.6f * bright, 0.45f * bright, 0.9f * bright, 0.9f, pack);
        }

        VertexConsumer vc = buffers.getBuffer(Glow.type(YogRenderer.GATE));
        // Kind 0 spins faster as it heats, from 0.03 to 0.08 rad per tick.
        float spin = age * (kind == 0 ? 0.03f + 0.05f * heat : 0.06f);
        // Outer band around the radius.
        YogMesh.ring(p, vc, 0, 0, 0, a.x, a.y, a.z, b.x, b.y, b.z, radius - 0.28f, radius + 0.28f,
                40, 6f, spin, YogRenderer.BAND_V[1][0], YogRenderer.BAND_V[1][1], r, g, bl, 1f, pack);
        // Dimmer inner band spinning the other way.
        YogMesh.ring(p, vc, 0, 0, 0, a.x, a.y, a.z, b.x, b.y, b.z, radius * 0.55f, radius - 0.3f,
                32, 3f, -spin * 1.4f, YogRenderer.BAND_V[2][0], YogRenderer.BAND_V[2][1],
                r * 0.5f, g * 0.5f, bl * 0.5f, 1f, pack);
        // While arming and shortly after, an upright wall stands on the ring.
        if (kind == 0 && age < 44.0f) {
            wall(p, vc, radius, age, heat, r, g, bl, pack);
        }
    }

    /** An upright wall around the ring, fading out toward its top. */
    private static void wall(PoseStack.Pose p, VertexConsumer vc, float radius, float age, float heat,
            float r, float g, float b, boolean pack) {
        int segments = 32;
        // The wall uses local X/Z and +Y, independent of ring.normal().
        float h = pack ? WALL_H : WALL_H_PLAIN;
        float a = (0.45f + 0.35f * heat + 0.08f * Mth.sin(age * 0.9f))
                * YogRenderer.underPack(WALL, pack);
        for (int k = 0; k < segments; k++) {
            double phi0 = Math.PI * 2 * k / segments, phi1 = Math.PI * 2 * (k + 1) / segments;
            float x0 = (float) Math.cos(phi0) * radius, z0 = (float) Math.sin(phi0) * radius;
            float x1 = (float) Math.cos(phi1) * radius, z1 = (float) Math.sin(phi1) * radius;
            float u0 = 4f * k / segments, u1 = 4f * (k + 1) / segments;
            Glow.vertex(vc, p, x0, 0, z0, r, g, b, a, u0, YogRenderer.HALO_V[0], pack);
            // Top vertices get alpha 0, so the wall fades linearly toward its top.
            Glow.vertex(vc, p, x0, h, z0, r, g, b, 0f, u0, YogRenderer.HALO_V[1], pack);
            Glow.vertex(vc, p, x1, h, z1, r, g, b, 0f, u1, YogRenderer.HALO_V[1], pack);
            Glow.vertex(vc, p, x1, 0, z1, r, g, b, a, u1, YogRenderer.HALO_V[0], pack);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(YogSnareEntity ring) {
        return YogRenderer.GATE;
    }
}
