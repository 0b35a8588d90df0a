package com.pelnovex.binding.oldone.oldest.client;

import com.pelnovex.binding.oldone.dreamer.client.RippleParticle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * The Oldest's four kinds of particle, registered by {@link OldestClientSetup}: the {@link Mote} of
 * starlight that drifts where it is sent, the flat {@link Ring} that spreads out from a blow, the
 * {@link Flake} of skin that falls from the great eye, and the {@link Haze} that rises off the pool
 * around the body.
 */
public final class OldestParticleKinds {
    private OldestParticleKinds() {}

    /** A pale mote of starlight: keeps its drift, slows, flickers and fades; always fully lit. */
    public static class Mote extends TextureSheetParticle {
        private final float phase;

        protected Mote(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z);
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            this.lifetime = 30 + random.nextInt(40);
            this.quadSize = 0.06F + random.nextFloat() * 0.08F;
            this.hasPhysics = false;
            this.gravity = 0F;
            this.friction = 0.95F;
            this.phase = random.nextFloat() * 6.2831855F;
            float b = 0.85F + random.nextFloat() * 0.15F;
            setColor(0.88F * b, 0.84F * b, 1.0F * b);
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            float t = (float) age / lifetime;
            this.alpha = Math.min(1F, Math.min(t * 6F, (1F - t) * 3F)) * (0.75F + 0.25F * Mth.sin(age * 0.5F + phase));
        }

        @Override
        protected int getLightColor(float partialTick) {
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
                return new Mote(level, x, y, z, dx, dy, dz, sprites);
            }
        }
    }

    /**
     * A flat ring of light spreading over the ground from a blow. Sent with a count of zero, so the
     * speeds carry its shape: x how fast it widens (blocks a tick), y the radius it starts at, z its
     * lifetime in ticks.
     */
    public static class Ring extends RippleParticle {
        protected Ring(ClientLevel level, double x, double y, double z, double grow, double size, double life, SpriteSet sprites) {
            super(level, x, y, z, grow, size, life, sprites);
            setColor(0.92F, 0.86F, 1.0F);
        }

        @Override
        protected float alpha(float t) {
            return 0.85F * (1F - t);
        }

        @Override
        protected int light(float pt) {
            return 0xF000F0;
        }

        public static class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                           double x, double y, double z, double dx, double dy, double dz) {
                return new Ring(level, x, y, z, dx, dy, dz, sprites);
            }
        }
    }

    /** A flake of dead skin: falls slowly, rocking side to side, and lies a moment before fading. */
    public static class Flake extends TextureSheetParticle {
        private final float phase;

        protected Flake(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z);
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            this.lifetime = 80 + random.nextInt(60);
            this.quadSize = 0.08F + random.nextFloat() * 0.08F;
            this.hasPhysics = true;
            this.gravity = 0.05F;
            this.friction = 0.9F;
            this.phase = random.nextFloat() * 6.2831855F;
            float b = 0.6F + random.nextFloat() * 0.25F;
            setColor(0.78F * b, 0.74F * b, 0.7F * b);
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            if (removed) return;
            if (!onGround) {
                this.xd += Mth.sin(age * 0.2F + phase) * 0.004;
                this.zd += Mth.cos(age * 0.17F + phase) * 0.004;
                this.roll = Mth.sin(age * 0.15F + phase) * 0.6F;
            }
            if (lifetime - age < 20) this.alpha = (lifetime - age) / 20F;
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
                return new Flake(level, x, y, z, dx, dy, dz, sprites);
            }
        }
    }

    /** A wisp of haze off the pool: large, faint, rising slowly, swelling as it fades. */
    public static class Haze extends TextureSheetParticle {
        private final float size;

        protected Haze(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z);
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            this.lifetime = 60 + random.nextInt(60);
            this.size = 0.6F + random.nextFloat() * 0.6F;
            this.quadSize = size;
            this.hasPhysics = false;
            this.gravity = 0F;
            this.friction = 0.98F;
            setColor(0.55F, 0.5F, 0.68F);
            this.alpha = 0F;
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            float t = (float) age / lifetime;
            this.quadSize = size * (1F + t);
            this.alpha = 0.22F * Math.min(1F, Math.min(t * 5F, (1F - t) * 2F));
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
                return new Haze(level, x, y, z, dx, dy, dz, sprites);
            }
        }
    }
}
