/*
 * Draws a fly particle that circles its spawn point with a random radius, direction and speed.
 * Each tick it pulls its velocity toward a moving point on that orbit and adds small random
 * jitter. It also swaps sprites each tick and fades out near the end of its life. Provider builds
 * one fly per spawn request.
 */
package com.pelnovex.binding.fleshtier.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/** A fly buzzing in a loose orbit around its spawn point. */
public class FlyParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final double homeX;
    private final double homeY;
    private final double homeZ;
    private final float spin;
    private final float radius;

    protected FlyParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.homeX = x;
        this.homeY = y;
        this.homeZ = z;
        // Lifetime is 40 to 79 ticks.
        this.lifetime = 40 + random.nextInt(40);
        this.hasPhysics = false;
        this.gravity = 0;
        // The base particle tick multiplies velocity by this each tick, which damps the pull
        // toward the orbit so the fly doesn't overshoot wildly.
        this.friction = 0.8F;
        this.quadSize = 0.045F + random.nextFloat() * 0.02F;
        // The random sign picks clockwise or counter-clockwise; the size is 0.35 to 0.65 radians
        // per tick.
        this.spin = (random.nextBoolean() ? 1 : -1) * (0.35F + random.nextFloat() * 0.3F);
        this.radius = 0.15F + random.nextFloat() * 0.25F;
        setSprite(sprites.get(0, 1));
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick removes the particle once age reaches lifetime, and the orbit maths should
        // not run after that.
        if (this.removed) return;
        float s = this.age * this.spin;
        double tx = this.homeX + Mth.cos(s) * this.radius;
        double tz = this.homeZ + Mth.sin(s) * this.radius;
        double ty = this.homeY + Mth.sin(this.age * 0.37F) * 0.12;
        // Hover toward the orbit point, with a little buzzing jitter.
        this.xd += (tx - this.x) * 0.18 + (this.random.nextDouble() - 0.5) * 0.04;
        this.yd += (ty - this.y) * 0.18 + (this.random.nextDouble() - 0.5) * 0.03;
        this.zd += (tz - this.z) * 0.18 + (this.random.nextDouble() - 0.5) * 0.04;
        // The occasional darting fly.
        if (this.random.nextInt(25) == 0) {
            this.xd += (this.random.nextDouble() - 0.5) * 0.2;
            this.zd += (this.random.nextDouble() - 0.5) * 0.2;
        }
        // Age alternating 0 and 1 against a maximum of 1 flips between the set's first and last
        // sprite every tick.
        setSprite(sprites.get((this.age % 2), 1));
        // Fades linearly over the last 8 ticks; with 4 ticks left, alpha is 0.5.
        if (this.lifetime - this.age < 8) this.alpha = (this.lifetime - this.age) / 8f;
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
            // The velocity arguments are ignored; all motion comes from tick.
            return new FlyParticle(level, x, y, z, sprites);
        }
    }
}
