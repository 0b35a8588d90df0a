package com.pelnovex.binding.disguise.client;

import com.pelnovex.binding.fleshtier.client.FlyParticle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A carrion fly around a worn corpse: the flesh tier's {@link FlyParticle} (the same loose buzzing
 * orbit about its spawn point), in the greenish shade of the flies that follow rot.
 */
public class CarrionFlyParticle extends FlyParticle {

    protected CarrionFlyParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        setColor(0.62F, 0.72F, 0.5F);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double vx, double vy, double vz) {
            return new CarrionFlyParticle(level, x, y, z, sprites);
        }
    }
}
