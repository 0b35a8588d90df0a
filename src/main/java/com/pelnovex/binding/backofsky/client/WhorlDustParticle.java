package com.pelnovex.binding.backofsky.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * The dust that rises below the Whorl's drift fragments: pale grains that keep the upward speed
 * they are given, slow down a little and fade out over their life. Always fully lit.
 */
public class WhorlDustParticle extends TextureSheetParticle {

    protected WhorlDustParticle(ClientLevel level, double x, double y, double z,
                                double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Size 0.05 to 0.12, life 60 to 119 ticks: the grains climb several blocks.
        this.quadSize = 0.05f + random.nextFloat() * 0.07f;
        this.lifetime = 60 + random.nextInt(60);
        this.hasPhysics = false;
        this.gravity = 0f;
        this.friction = 0.98f;
        float b = 0.75f + random.nextFloat() * 0.2f;
        setColor(0.86f * b, 0.84f * b, 0.95f * b);
        this.alpha = 0.8f;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // Fades linearly to nothing at the end of its life.
        this.alpha = 0.8f * (1f - (float) age / lifetime);
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 0xF000F0;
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
            return new WhorlDustParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
