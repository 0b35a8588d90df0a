package com.pelnovex.binding.outer.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A growing, fading wisp of smoke that moves in small jerks.
 */
public class AngleSmokeParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    /** How opaque it ever gets, randomised per wisp. */
    private final float peak;
    /** Per-tick size growth factor. */
    private final float grow;
    /** Ticks since the last move, and how many to wait before the next. */
    private int held;
    /**
     * Starts at 1, so the first tick already moves.
     */
    private int hold = 1;

    protected AngleSmokeParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.friction = 0.92F;
        this.hasPhysics = false;
        this.lifetime = 26 + this.random.nextInt(20);
        this.quadSize = 0.07F + this.random.nextFloat() * 0.05F;
        this.grow = 1.012F + this.random.nextFloat() * 0.012F;
        this.peak = 0.5F + this.random.nextFloat() * 0.3F;
        // Brightness jitter on a fixed tint.
        float g = 0.85F + this.random.nextFloat() * 0.15F;
        this.setColor(0.55F * g, 0.61F * g, 0.70F * g);
        this.alpha = 0.0F;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        // Post-increment compares the age before this tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // Move only every 1-3 ticks, covering the skipped distance at once.
        if (++this.held >= this.hold) {
            // Moving held ticks' worth at the current velocity keeps the average speed close to
            // moving every tick.
            this.move(this.xd * this.held, this.yd * this.held, this.zd * this.held);
            this.held = 0;
            this.hold = 1 + this.random.nextInt(3);
        }
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.xd *= this.friction;
        this.zd *= this.friction;
        // Only y gains a small lift each tick, so a still wisp slowly rises.
        this.yd = this.yd * this.friction + 0.0012;
        this.quadSize *= this.grow;
        float t = (float) this.age / this.lifetime;
        // Fades in over the first eighth of life and fades out once t passes about 0.55. At t =
        // 0.8 alpha is 0.44 × peak.
        this.alpha = this.peak * Math.min(1.0F, Math.min(t * 8.0F, (1.0F - t) * 2.2F));
        this.setSpriteFromAge(this.sprites);
    }

    /** Keeps block light at least 128, so the smoke stays visible in the dark. */
    @Override
    protected int getLightColor(float partialTick) {
        int light = super.getLightColor(partialTick);
        // The low 16 bits hold block light as level × 16. A floor of 128 means at least level 8,
        // and the high bits keep sky light.
        int block = Math.max(light & 0xFFFF, 128);
        return light & ~0xFFFF | block;
    }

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
            AngleSmokeParticle smoke = new AngleSmokeParticle(level, x, y, z, dx, dy, dz, this.sprites);
            // A spawner passes velocity of zero; give the wisp a small drift of its own.
            if (dx == 0.0 && dy == 0.0 && dz == 0.0) {
                float a = smoke.random.nextFloat() * Mth.TWO_PI;
                smoke.xd = Mth.cos(a) * 0.015;
                smoke.yd = 0.01;
                smoke.zd = Mth.sin(a) * 0.015;
            }
            return smoke;
        }
    }
}
