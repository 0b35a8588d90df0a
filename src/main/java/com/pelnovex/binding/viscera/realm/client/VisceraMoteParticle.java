package com.pelnovex.binding.viscera.realm.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A small glowing mote drifting through the Viscera air. About a third spawn warm
 * (orange-yellow), the rest red; each fades in, flickers gently with a slow sine and
 * fades out before its lifetime ends.
 */
public class VisceraMoteParticle extends TextureSheetParticle {
    private final float phase, peak;

    protected VisceraMoteParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        // Adds a jitter of up to 0.004 either way per axis; the vertical jitter spans -0.0033 to
        // +0.0027.
        xd = dx + (random.nextFloat() - 0.5f) * 0.008f;
        yd = dy + (random.nextFloat() - 0.55f) * 0.006f; // a slight downward bias
        zd = dz + (random.nextFloat() - 0.5f) * 0.008f;
        // Size is 0.03 to 0.09, and the mote lives 70 to 159 ticks.
        quadSize = 0.03f + random.nextFloat() * 0.06f;
        lifetime = 70 + random.nextInt(90);
        // The mote passes through blocks; a friction of 0.985 slowly damps its drift.
        hasPhysics = false;
        friction = 0.985f;
        phase = random.nextFloat() * Mth.TWO_PI;
        peak = 0.5f + random.nextFloat() * 0.45f;
        if (random.nextFloat() < 0.3f) {
            setColor(0.95f, 0.82f + random.nextFloat() * 0.1f, 0.5f + random.nextFloat() * 0.15f);
        } else {
            float g = 0.75f + random.nextFloat() * 0.25f;
            // Green and blue scale with the brightness g, so all red motes share one hue.
            setColor(g, 0.2f * g + random.nextFloat() * 0.08f, 0.24f * g);
        }
        alpha = 0f; // invisible until the first tick fades it in
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick has already advanced age and removes the mote once it reaches its lifetime.
        float t = (float) age / lifetime;
        // Fade in over the first sixth of the lifetime, fade out over the last quarter.
        float fade = Math.min(1f, Math.min(t * 6f, (1f - t) * 4f));
        alpha = peak * fade * (0.7f + 0.3f * Mth.sin(age * 0.25f + phase)); // gentle flicker, never blinks out
        xd += Mth.sin(age * 0.05f + phase) * 0.0005f; // wind, so drifts curve instead of walk
        zd += Mth.cos(age * 0.041f + phase) * 0.0005f;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Packed the same way as block light 10 and sky light 10, out of 15.
        return 0xA000A0; // fixed light level, independent of surroundings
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
            return new VisceraMoteParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
