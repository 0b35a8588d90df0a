package com.pelnovex.binding.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A ritual mote: a blood-red spark that travels from where it is spawned by the offset given as
 * its motion, easing in along a slight arc and fading as it arrives. The altar sends them from
 * the offering to each lit sigil; a reaping sends them from the victim to the reaper.
 */
public class RitualMoteParticle extends TextureSheetParticle {

    private final double startX, startY, startZ;
    private final double dx, dy, dz;
    /** How high the arc rises at its middle, in blocks. */
    private final float lift;

    protected RitualMoteParticle(ClientLevel level, double x, double y, double z,
                                 double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.startX = x;
        this.startY = y;
        this.startZ = z;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        this.lift = 0.2F + random.nextFloat() * 0.3F;
        this.quadSize = 0.05F + random.nextFloat() * 0.05F;
        this.lifetime = 18 + random.nextInt(12);
        this.hasPhysics = false;
        float c = 0.8F + random.nextFloat() * 0.2F;
        this.setColor(c, 0.12F * c, 0.16F * c);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        float t = (float) age / lifetime;
        // Eases out: quick at the start, settling as it arrives.
        float along = 1F - (1F - t) * (1F - t);
        double arc = Mth.sin(t * Mth.PI) * lift;
        this.setPos(startX + dx * along, startY + dy * along + arc, startZ + dz * along);
        this.alpha = Math.min(1F, (1F - t) * 3F);
    }

    @Override
    protected int getLightColor(float partialTicks) {
        // Glows at full brightness whatever the light around it.
        return 0x00F000F0;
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
            return new RitualMoteParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
