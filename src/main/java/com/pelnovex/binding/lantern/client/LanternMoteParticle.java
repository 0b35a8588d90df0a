/*
 * A client-side particle spawned through its Provider, which passes the spawn position and
 * velocity along with the shared sprite set. The constructor randomises lifetime, size and tint
 * once, and each tick rescales size and alpha from the fraction of life used.
 */
package com.pelnovex.binding.lantern.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A mote of the Lantern's warm light, left along the guiding wisp's run and around the goal
 * marker: it keeps the drift it is given, slows, shrinks and fades, always fully lit.
 */
public class LanternMoteParticle extends TextureSheetParticle {
    /**
     * Starting quad size, kept so tick scales from it instead of compounding on quadSize.
     */
    private final float size;

    protected LanternMoteParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Lives 20 to 39 ticks.
        this.lifetime = 20 + random.nextInt(20);
        this.hasPhysics = false;
        this.gravity = 0F;
        // Particle.tick multiplies the velocity by this each tick, so after 20 ticks about 0.19 of
        // the drift remains.
        this.friction = 0.92F;
        // Between 0.05 and 0.09.
        this.size = 0.05F + random.nextFloat() * 0.04F;
        this.quadSize = size;
        // Brightness 0.9 to 1 scales one warm tint; at 1 the colour is (1, 0.82, 0.48).
        float b = 0.9F + random.nextFloat() * 0.1F;
        setColor(1.0F * b, 0.82F * b, 0.48F * b);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // For example, at age 15 of 30, life is 0.5, giving quadSize 0.75 × size and alpha 0.5.
        float life = (float) age / lifetime;
        // Shrinks to half and fades out over its life.
        this.quadSize = size * (1F - 0.5F * life);
        this.alpha = 1F - life;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent, so the alpha fade shows.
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
            return new LanternMoteParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
