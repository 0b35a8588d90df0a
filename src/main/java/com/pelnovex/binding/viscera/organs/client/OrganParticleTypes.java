/*
 * Three cosmetic particle kinds, each a TextureSheetParticle with a nested Provider that passes
 * the spawn arguments and its SpriteSet into the constructor. Breath skips the base tick and
 * places itself each tick along a coiling helix, from a stored origin, a displacement and two axes
 * perpendicular to it. Spore and Spark let the base tick apply velocity, friction and gravity,
 * then add drift, jitter, sprite changes and fading. All three draw translucent; Spore keeps a
 * minimum block light and Spark is always full-bright.
 */
package com.pelnovex.binding.viscera.organs.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

/** Small client-side particle effects for the organs, all purely cosmetic. */
public final class OrganParticleTypes {

    private OrganParticleTypes() {}

    // --- Breath: curling whiffs that corkscrew along their path ----------------------------------

    public static final class Breath extends TextureSheetParticle {
        // rides a helix around its travel path instead of drifting off mindlessly
        private final double sx, sy, sz, dx, dy, dz;   // path origin & displacement
        /**
         * Unit vectors perpendicular to the path and to each other, so the helix offset u·cos +
         * w·sin never pushes the particle along its line of travel.
         */
        private final double ux, uy, uz, wx, wy, wz;   // perpendicular basis
        private final float swirl, spin;

        /**
         * Here dx, dy, dz are the total displacement reached at the end of life, not a per-tick
         * velocity.
         */
        Breath(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z);
            sx = x; sy = y; sz = z;
            this.dx = dx; this.dy = dy; this.dz = dz;
            Vec3 path = new Vec3(dx, dy, dz).normalize();
            // Crossing with straight up fails when the path is nearly vertical, so the x axis is
            // used instead. For a path of (0,1,0) this gives u = (0,0,-1).
            Vec3 u = path.cross(Math.abs(path.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
            // Both vectors are unit length and perpendicular, so w comes out unit length without
            // normalizing.
            Vec3 w = path.cross(u);
            this.ux = u.x; this.uy = u.y; this.uz = u.z;
            this.wx = w.x; this.wy = w.y; this.wz = w.z;
            this.swirl = 0.2F + random.nextFloat() * 0.35F;
            // A random starting angle keeps particles from the same burst from coiling in step.
            this.spin = random.nextFloat() * (float) (Math.PI * 2);
            this.lifetime = 16 + random.nextInt(10);
            // The position is set directly each tick, so collision and gravity would have no
            // effect.
            this.hasPhysics = false;
            this.gravity = 0.0F;
            this.quadSize = 0.035F + random.nextFloat() * 0.045F;
            float shade = 0.72F + random.nextFloat() * 0.28F;
            this.setColor(shade, shade * 0.88F, shade * 0.84F); // a barely-there bleached pale-rose
            // Starts invisible; tick fades it in.
            this.alpha = 0.0F;
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            // Because super.tick() is not called, this override must save the previous position
            // for render interpolation and handle ageing and removal itself.
            this.xo = this.x; this.yo = this.y; this.zo = this.z;
            // Age is compared before it is incremented, so f runs from 1/lifetime up to exactly 1
            // on the last live tick.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            float f = (float) age / (float) lifetime;
            // ease-in travel: lingers near the origin at first, then speeds along the path
            double e = f * f * (0.3 + 0.7 * f);
            // The radius shrinks to zero as e reaches 1, so the particle ends exactly at origin
            // plus displacement.
            double r = swirl * (1.0 - e);                         // helix coils in as it travels
            // Six radians over a lifetime is just short of one full turn.
            double a = spin + f * 6.0;                            // and corkscrews on the way
            double cos = Math.cos(a) * r;
            double sin = Math.sin(a) * r;
            this.x = sx + dx * e + ux * cos + wx * sin;
            this.y = sy + dy * e + uy * cos + wy * sin;
            this.z = sz + dz * e + uz * cos + wz * sin;
            // Fades in over the first quarter of life to a peak of 0.8, then fades out over the
            // last 15%. For example, f = 0.925 gives 0.8 × 0.5 = 0.4.
            this.alpha = 0.8F * Math.min(1.0F, f * 4.0F) * (f > 0.85F ? (1.0F - f) / 0.15F : 1.0F);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        /**
         * The speed arguments of createParticle are passed on unchanged, so for Breath they act as
         * the displacement.
         */
        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                    double dx, double dy, double dz) {
                return new Breath(level, x, y, z, dx, dy, dz, sprites);
            }
        }
    }

    // --- Spore: fine drifting motes -------------------------------------------------------------

    public static final class Spore extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float turn;

        Spore(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            // Velocity is multiplied by 0.88 every tick, so the initial push dies out quickly.
            this.friction = 0.88F;
            this.gravity = 0.012F; // slowly settles downward
            this.hasPhysics = true;
            this.lifetime = 22 + random.nextInt(24);
            this.quadSize = 0.06F + random.nextFloat() * 0.08F;
            float shade = 0.82F + random.nextFloat() * 0.18F;
            this.setColor(shade, shade * 0.97F, shade * 0.72F);
            // Setting oRoll as well stops the first frame from interpolating from zero.
            this.roll = this.oRoll = random.nextFloat() * (float) (Math.PI * 2);
            // Between -0.06 and 0.06 radians per tick, fixed for the particle's whole life.
            this.turn = (random.nextFloat() - 0.5F) * 0.12F;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // run the full frame cycle over its life
            this.setSpriteFromAge(sprites);
            // The drift is added after the base tick has moved the particle, so it takes effect on
            // the next tick's move.
            this.xd += (random.nextFloat() - 0.5F) * 0.003F; // a slight horizontal drift
            this.zd += (random.nextFloat() - 0.5F) * 0.003F;
            // Saving the old roll before adding turn lets rendering interpolate between the two
            // angles.
            this.oRoll = this.roll;
            this.roll += this.turn; // a lazy turn as it hangs, never spinning
            float f = (float) (lifetime - age) / (float) lifetime;
            // f is the fraction of life still left. With lifetime 40 and age 34, f = 0.15 and
            // alpha = 0.5.
            this.alpha = f < 0.3F ? f / 0.3F : 1.0F; // steady, then fades out over the last 30% of its life
        }

        @Override
        protected int getLightColor(float partialTick) {
            // a minimum block light so they stay faintly visible in the dark
            int light = super.getLightColor(partialTick);
            // The packed light keeps sky light in the upper 16 bits and block light in the lower
            // 16. The sky part is kept, and the block part is raised to at least 0x60, which is
            // level 6 in this left-shifted form.
            return (light & ~0xFFFF) | Math.max(light & 0xFFFF, 0x0060);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                    double dx, double dy, double dz) {
                return new Spore(level, x, y, z, dx, dy, dz, sprites);
            }
        }
    }

    // --- Spark: short-lived jittering arc sparks ------------------------------------------------

    public static final class Spark extends TextureSheetParticle {
        private final SpriteSet sprites;

        Spark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            // Strong friction stops the initial velocity within a few ticks.
            this.friction = 0.75F;
            this.gravity = 0.0F;
            this.hasPhysics = false;
            // Lives between 3 and 7 ticks.
            this.lifetime = 3 + random.nextInt(5);
            this.quadSize = 0.05F + random.nextFloat() * 0.06F;
            // mostly cyan, sometimes violet
            if (random.nextFloat() < 0.7F) {
                this.setColor(0.78F, 0.95F, 1.0F);
            } else {
                this.setColor(0.82F, 0.62F, 1.0F);
            }
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // jitter in place and flicker through random sprites
            this.x += (random.nextFloat() - 0.5F) * 0.06F;
            this.y += (random.nextFloat() - 0.5F) * 0.06F;
            this.z += (random.nextFloat() - 0.5F) * 0.06F;
            this.pickSprite(sprites);
            // The +1 keeps alpha above zero even when age equals lifetime. For example, lifetime 4
            // at age 2 gives 1 − 2/5 = 0.6.
            this.alpha = 1.0F - (float) age / (lifetime + 1);
        }

        @Override
        protected int getLightColor(float partialTick) {
            // 0xF0 in both the block and sky halves is the maximum level, 15.
            return 0x00F000F0; // full-bright: arc-light should never be eaten by shadow
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                    double dx, double dy, double dz) {
                return new Spark(level, x, y, z, dx, dy, dz, sprites);
            }
        }
    }
}
