/*
 * A translucent, fully bright mote that fades in, flickers and drifts. The constructor picks a
 * random size, lifetime, flicker phase, peak alpha and tint. Each tick recomputes alpha and nudges
 * the velocity, and Provider builds one mote per spawn with the sprite set handed over at
 * registration.
 */
package com.pelnovex.binding.backofsky.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/** A dust mote: faint, slow, flickering, always fully lit. */
public class WhorlMoteParticle extends TextureSheetParticle {
    private final float phase;
    private final float peak;

    protected WhorlMoteParticle(ClientLevel level, double x, double y, double z,
                                double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Size ranges from 0.03 up to 0.09.
        this.quadSize = 0.03f + random.nextFloat() * 0.06f;
        // Lifetime ranges from 40 to 89 ticks.
        this.lifetime = 40 + random.nextInt(50);
        this.hasPhysics = false;
        this.friction = 0.94f;
        this.phase = random.nextFloat() * Mth.TWO_PI;
        this.peak = 0.55f + random.nextFloat() * 0.45f;
        float b = 0.85f + random.nextFloat() * 0.15f;
        setColor(0.80f * b, 0.87f * b, 1.00f * b);
        // Starts invisible; tick sets the real alpha from the first tick on.
        this.alpha = 0f;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        float fade = (float) age / lifetime;
        // Fades in over the first eighth of life and out over the last third: with lifetime 80 at
        // age 5, fade is 0.0625, giving min(0.5, 2.81) = 0.5.
        float envelope = Math.min(1f, Math.min(fade * 8f, (1f - fade) * 3f));
        // The flicker scales the faded peak between 0.7 and 1.0 of its value.
        this.alpha = peak * envelope * (0.7f + 0.3f * Mth.sin(age * 0.45f + phase));
        this.xd += Mth.sin(age * 0.09f + phase) * 0.0008f;
        this.zd += Mth.cos(age * 0.07f + phase) * 0.0008f;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Maximum block and sky light, so world lighting never dims the mote.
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
            return new WhorlMoteParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
