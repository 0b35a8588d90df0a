package com.pelnovex.binding.viscera.drifters.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A translucent drop that falls, spreads out when it lands, and fades.
 * Bile drops get a small upward kick and a little light of their own;
 * mucus drops are larger and fall more gently.
 */
public class DrifterDropParticle extends TextureSheetParticle {

    /** True for mucus drops, false for bile. */
    private final boolean slime;
    /**
     * Guards the landing change so the size growth applies once, not on every tick spent on the
     * ground.
     */
    private boolean landed;

    protected DrifterDropParticle(ClientLevel level, double x, double y, double z,
                                  double xd, double yd, double zd,
                                  SpriteSet sprites, boolean slime) {
        super(level, x, y, z);
        this.slime = slime;
        this.xd = xd;
        // Bile gets 0.06 extra upward speed.
        this.yd = slime ? yd : yd + 0.06;
        this.zd = zd;
        this.gravity = slime ? 0.55F : 0.9F;
        this.friction = slime ? 0.9F : 0.96F;
        this.hasPhysics = true;
        // Mucus lives 30 to 59 ticks, bile 25 to 59.
        this.lifetime = slime ? 30 + random.nextInt(30) : 25 + random.nextInt(35);
        this.quadSize = slime ? 0.06F + random.nextFloat() * 0.07F : 0.04F + random.nextFloat() * 0.06F;

        // Grey tint between 0.8 and 1.0 per channel, so drops vary slightly in brightness.
        float shade = 0.8F + random.nextFloat() * 0.2F;
        this.setColor(shade, shade, shade);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // On landing the drop spreads wider, stops sliding, and has at most
        // 30 ticks left.
        if (onGround && !landed) {
            landed = true;
            this.quadSize *= 1.7F;
            this.zd = 0;
            this.xd = 0;
            // Landing at age 5 with lifetime 50 cuts the lifetime to 35. A lifetime that is
            // already shorter is kept.
            this.lifetime = Math.min(lifetime, age + 30);
        }
        // Fade out over the last ten ticks.
        if (lifetime - age < 10) {
            // With 5 ticks left, alpha is 0.5.
            this.alpha = (lifetime - age) / 10.0F;
        }
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Bile keeps a minimum block light of its own; mucus is lit normally.
        int light = super.getLightColor(partialTick);
        if (slime) return light;
        // Keeps the upper 16 bits and raises the lower 16 to at least 112.
        return (light & 0xFFFF0000) | Math.max(light & 0xFFFF, 112);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent sheet, so the alpha fade shows.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Bile drops. */
    public static class BileProvider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public BileProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new DrifterDropParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, false);
        }
    }

    /** Mucus drops. */
    public static class MucusProvider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public MucusProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new DrifterDropParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, true);
        }
    }
}
