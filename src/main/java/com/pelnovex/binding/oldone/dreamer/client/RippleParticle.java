package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A ring spreading over the water where the Dreamer strikes or sings: a flat ring lying on the
 * surface that widens at a steady rate and fades as it goes. The Dreamer sends it with a count of
 * zero, so the three speeds carry its shape: x is how fast it widens (blocks a tick), y the radius
 * it starts at, and z its lifetime in ticks. Other flat rings extend it with their own colour,
 * fade and light.
 */
public class RippleParticle extends TextureSheetParticle {
    private final float grow;
    private final float start;

    protected RippleParticle(ClientLevel level, double x, double y, double z,
                             double grow, double start, double life, SpriteSet sprites) {
        super(level, x, y, z);
        this.grow = (float) grow;
        this.start = (float) start;
        this.lifetime = Math.max(1, (int) Math.round(life));
        this.hasPhysics = false;
        this.gravity = 0.0F;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        this.setColor(0.78F, 0.92F, 0.9F);
        this.pickSprite(sprites);
    }

    private float radius(float pt) {
        return start + grow * (age + pt);
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float pt) {
        Vec3 cam = camera.getPosition();
        float x = (float) (Mth.lerp(pt, xo, this.x) - cam.x);
        float y = (float) (Mth.lerp(pt, yo, this.y) - cam.y);
        float z = (float) (Mth.lerp(pt, zo, this.z) - cam.z);
        float r = radius(pt);
        float a = alpha(Mth.clamp((age + pt) / lifetime, 0.0F, 1.0F));
        if (a <= 0.01F) return;
        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        int light = light(pt);
        // Flat on the water, seen from above and below.
        vertex(buffer, x - r, y, z - r, u0, v0, a, light);
        vertex(buffer, x - r, y, z + r, u0, v1, a, light);
        vertex(buffer, x + r, y, z + r, u1, v1, a, light);
        vertex(buffer, x + r, y, z - r, u1, v0, a, light);
        vertex(buffer, x + r, y, z - r, u1, v0, a, light);
        vertex(buffer, x + r, y, z + r, u1, v1, a, light);
        vertex(buffer, x - r, y, z + r, u0, v1, a, light);
        vertex(buffer, x - r, y, z - r, u0, v0, a, light);
    }

    /** How opaque the ring is at the given part of its life: it fades out, a little faster at first. */
    protected float alpha(float t) {
        return 0.7F * (1.0F - t) * (1.0F - t * 0.3F);
    }

    protected int light(float pt) {
        return getLightColor(pt);
    }

    private void vertex(VertexConsumer buffer, float x, float y, float z, float u, float v, float a, int light) {
        buffer.addVertex(x, y, z).setUv(u, v).setColor(rCol, gCol, bCol, a).setLight(light);
    }

    @Override
    public AABB getRenderBoundingBox(float pt) {
        float r = radius(pt);
        return new AABB(x - r, y - 0.1, z - r, x + r, y + 0.1, z + r);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            return new RippleParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
