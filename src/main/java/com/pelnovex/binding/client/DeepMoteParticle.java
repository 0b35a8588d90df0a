/*
 * A translucent mote particle that drifts slowly upward, fades in and out with a flicker, and
 * sways sideways, all driven by random values drawn once in the constructor. The Provider builds
 * one mote for each spawn from its sprite set and passes the spawn velocity through.
 */
package com.pelnovex.binding.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

public class DeepMoteParticle extends TextureSheetParticle {
    /**
     * A random offset, so that motes do not flicker or sway in step with each other.
     */
    private final float phase;
    /**
     * The highest alpha this mote reaches, between 0.45 and 0.9.
     */
    private final float peak;

    protected DeepMoteParticle(ClientLevel level, double x, double y, double z,
                               double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        // slow buoyant drift, upwards as if the deep exhales spores
        this.xd = dx + (random.nextFloat() - 0.5F) * 0.01F;
        // Adds an upward drift of 0.004 to 0.01 blocks per tick on top of the given dy.
        this.yd = dy + 0.004F + random.nextFloat() * 0.006F;
        this.zd = dz + (random.nextFloat() - 0.5F) * 0.01F;
        this.quadSize = 0.035F + random.nextFloat() * 0.07F;
        // nextInt(90) returns 0 to 89, so the lifetime is 90 to 179 ticks.
        this.lifetime = 90 + random.nextInt(90);
        this.hasPhysics = false;
        // With no collision and a friction of 1, the velocity is never damped. Only the sway added
        // in tick changes it.
        this.friction = 1.0F;
        this.phase = random.nextFloat() * Mth.TWO_PI;
        // dim twilight green
        this.peak = 0.45F + random.nextFloat() * 0.45F;
        float c = 0.75F + random.nextFloat() * 0.25F;
        this.setColor(0.45F * c + random.nextFloat() * 0.1F, c, 0.5F * c);
        // The mote starts invisible, and tick raises its alpha.
        this.alpha = 0F;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        float life = (float) age / lifetime;
        // eased fade in/out plus a lazy flicker
        float envelope = Math.min(1F, Math.min(life * 6F, (1F - life) * 4F));
        this.alpha = peak * envelope * (0.75F + 0.25F * Mth.sin(age * 0.2F + phase));
        this.xd += Mth.sin(age * 0.05F + phase) * 0.0006F;
        this.zd += Mth.cos(age * 0.043F + phase) * 0.0006F;
    }

    @Override
    protected int getLightColor(float partialTicks) {
        // fixed, fairly bright light regardless of surroundings
        return 0x00B000B0;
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
                                       double x, double y, double z,
                                       double dx, double dy, double dz) {
            return new DeepMoteParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
