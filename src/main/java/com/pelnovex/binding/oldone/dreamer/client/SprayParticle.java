package com.pelnovex.binding.oldone.dreamer.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A short-lived droplet of pale spray: it shoots up, arcs under gravity,
 * grows slightly and fades out.
 */
public class SprayParticle extends TextureSheetParticle {
    /**
     * The droplet is removed once it falls below this height, 0.3 under the spawn point.
     */
    private final double under;

    protected SprayParticle(ClientLevel level, double x, double y, double z,
                            double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);

        // Carries part of the given horizontal motion and throws itself upward
        this.under = y - 0.3;
        this.xd = dx * 0.7;
        this.zd = dz * 0.7;
        // With dy 0 and no random part it rises at 0.12. A dy of ±0.05 adds 0.08.
        this.yd = 0.12 + Math.abs(dy) * 1.6 + random.nextFloat() * 0.08;
        this.gravity = 0.9F;
        this.friction = 0.97F;
        this.hasPhysics = false;
        // Between 24 and 41 ticks.
        this.lifetime = 24 + random.nextInt(18);
        // Between 0.18 and 0.48.
        this.quadSize = 0.18F + random.nextFloat() * 0.3F;

        // Pale tint with a little random brightness
        float g = 0.85F + random.nextFloat() * 0.15F;
        this.setColor(0.74F * g, 0.9F * g, 0.8F * g);
        this.alpha = 0.85F;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() removes the particle once its age passes lifetime.
        if (removed) return;
        // Gone once it falls back below where it started
        if (yd < 0 && y < under) {
            remove();
            return;
        }
        float t = (float) age / lifetime;
        // Grows 1.2% a tick, about 1.6 times over 40 ticks.
        quadSize *= 1.012F;
        // Fades out over the last 40% of its life
        float fade = Mth.clamp((t - 0.6F) / 0.4F, 0, 1);
        // Smoothstep fade. At t = 0.8 the fade is 0.5, giving alpha 0.425.
        alpha = 0.85F * (1F - fade * fade * (3F - 2F * fade));
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Block light never below 10, so it stays visible in the dark
        int own = super.getLightColor(partialTick);
        // Sky light is passed through unchanged.
        return LightTexture.pack(Math.max(10, LightTexture.block(own)), LightTexture.sky(own));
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
            return new SprayParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
