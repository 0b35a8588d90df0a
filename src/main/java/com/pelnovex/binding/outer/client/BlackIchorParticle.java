package com.pelnovex.binding.outer.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A drop of ichor: it hangs for a moment, falls, then splats on the ground
 * and fades.
 *
 * <p>One texture, three poses: the hanging bead, the falling bead, and the
 * stain it leaves.
 */
public class BlackIchorParticle extends TextureSheetParticle {

    private static final int HANG = 0;
    private static final int FALL = 1;
    private static final int SPLAT = 2;

    private final SpriteSet sprites;
    /** How long it clings before it falls. */
    private int hangFor;
    /** The age it landed at, once it has. */
    private int splatAt = -1;

    protected BlackIchorParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Starts motionless, so it hangs in place until gravity is set.
        this.xd = this.yd = this.zd = 0.0;
        // No gravity while it hangs.
        this.gravity = 0.0F;
        this.friction = 0.98F;
        this.lifetime = 80;
        this.hangFor = 4 + this.random.nextInt(10);
        this.quadSize = 0.06F + this.random.nextFloat() * 0.03F;
        // Brightness jitter on a fixed tint.
        float g = 0.85F + this.random.nextFloat() * 0.3F;
        this.setColor(0.20F * g, 0.27F * g, 0.16F * g);
        // Frame 0 of 3 is the hanging bead. Frame 1 is the fall and frame 2 the stain.
        this.setSprite(sprites.get(0, 2));
    }

    @Override
    public void tick() {
        // super.tick applies gravity, moves, ages and removes the drop at lifetime 80.
        super.tick();
        if (!this.isAlive()) {
            return;
        }
        if (this.splatAt >= 0) {
            this.xd = this.yd = this.zd = 0.0;
            // Fades over 20 ticks after landing. The lifetime of 80 can still cut this short: a
            // drop landing at age 70 is removed at alpha 0.5.
            this.alpha = Math.max(0.0F, 1.0F - (this.age - this.splatAt) / 20.0F);
            if (this.alpha <= 0.0F) {
                this.remove();
            }
            return;
        }
        // Age rises by one each tick, so this fires exactly once, at a tick from 4 to 13.
        if (this.age == this.hangFor) {
            this.gravity = 0.9F;
            this.setSprite(this.sprites.get(1, 2));
        }
        // Landing counts only after the drop starts falling.
        if (this.age > this.hangFor && this.onGround) {
            this.splatAt = this.age;
            this.quadSize *= 1.6F;
            this.setSprite(this.sprites.get(2, 2));
        }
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
            return new BlackIchorParticle(level, x, y, z, this.sprites);
        }
    }
}
