package com.pelnovex.binding.fleshtier.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A maggot dropping off rotting flesh: it falls under gravity, lands, and wriggles where it lies
 * (its sprite flips between the set's frames) until it fades out.
 */
public class MaggotParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float phase;

    protected MaggotParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Lives 50 to 89 ticks: a fall of a second or so, then the wriggle on the ground.
        this.lifetime = 50 + random.nextInt(40);
        this.hasPhysics = true;
        this.gravity = 0.6F;
        this.friction = 0.9F;
        this.quadSize = 0.04F + random.nextFloat() * 0.02F;
        this.xd = (random.nextDouble() - 0.5) * 0.04;
        this.yd = 0.02;
        this.zd = (random.nextDouble() - 0.5) * 0.04;
        this.phase = random.nextFloat() * Mth.TWO_PI;
        setSprite(sprites.get(0, 1));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) return;
        if (this.onGround) {
            // A tiny crawl on the ground, turning as it goes.
            this.xd += Mth.cos(this.age * 0.3F + this.phase) * 0.004;
            this.zd += Mth.sin(this.age * 0.3F + this.phase) * 0.004;
        }
        // The wriggle: the two frames swap every three ticks.
        setSprite(sprites.get((this.age / 3) % 2, 1));
        // Fades over the last 10 ticks.
        if (this.lifetime - this.age < 10) this.alpha = (this.lifetime - this.age) / 10f;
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
                double x, double y, double z, double vx, double vy, double vz) {
            return new MaggotParticle(level, x, y, z, sprites);
        }
    }
}
