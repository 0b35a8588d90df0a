/*
 * Spawns and animates a client-side bubble particle that drifts upward with a sideways wobble,
 * fading in at the start and out at the end, and is removed early once it stops climbing.
 */
package com.pelnovex.binding.oldone.dreamer.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A rising, wobbling bubble that fades in and out and disappears once it stops rising.
 */
public class BubbleParticle extends TextureSheetParticle {

    private final float phase;

    protected BubbleParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        // Clamping the upward speed to at least 0.02 ensures the bubble moves up; a zero or
        // downward speed would trip the stopped-rising check in tick right away.
        this.yd = Math.max(0.02, dy);
        this.zd = dz;
        this.quadSize = 0.06F + this.random.nextFloat() * 0.12F;
        this.lifetime = 60 + this.random.nextInt(80);
        this.hasPhysics = true;
        // Zero gravity and a friction of 1 keep the upward speed constant, so a bubble stalls only
        // when physics blocks it, for example under a ceiling.
        this.gravity = 0.0F;
        this.friction = 1.0F;
        // A random phase keeps nearby bubbles from wobbling in step.
        this.phase = this.random.nextFloat() * (float) (Math.PI * 2);
        float tint = 0.8F + this.random.nextFloat() * 0.2F;
        this.setColor(0.7F * tint, tint, 0.8F * tint);
        this.alpha = 0.0F;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) return;
        // y minus yo is this tick's vertical movement, and age above 1 gives the first ticks
        // grace.
        if (this.age > 1 && this.y - this.yo < 1.0E-4) { // stopped rising
            this.remove();
            return;
        }
        // Small sideways wobble.
        this.xd = Mth.sin(this.age * 0.35F + this.phase) * 0.012F;
        this.zd = Mth.cos(this.age * 0.31F + this.phase) * 0.012F;
        float t = (float) this.age / this.lifetime;
        // Alpha fades in over the first tenth of life and out over the last fifth; with lifetime
        // 100 and age 90, t is 0.9, giving 0.8 × 1 × 0.5 = 0.4.
        this.alpha = 0.8F * Math.min(1.0F, t * 10.0F) * Math.min(1.0F, (1.0F - t) * 5.0F);
    }

    /** Fixed light level, independent of the surroundings. */
    @Override
    protected int getLightColor(float partialTick) {
        // The same level is packed into both the block and sky halves of the light value.
        return 0x00B000B0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            return new BubbleParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
