/*
 * Client particle showing a floating eye that fades in, opens, stares, may switch briefly to an
 * alternate frame, and then closes and fades out. Each tick picks one of six sprite frames from
 * the particle's age and the ticks it has left. If the local player looks almost straight at it,
 * the particle cuts its own lifetime so that it closes within six ticks. It renders translucent at
 * full brightness.
 */
package com.pelnovex.binding.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A floating eye that opens, stares, briefly switches frame once, and closes;
 * it shuts early if the player looks straight at it.
 */
public class EyeApparitionParticle extends TextureSheetParticle {
    private static final int FRAMES = 6;
    private final SpriteSet sprites;
    private final int lookAt;

    protected EyeApparitionParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // nextInt(60) gives 0 to 59, so the lifetime runs from 50 to 109 ticks.
        this.lifetime = 50 + random.nextInt(60); // 2.5–5.5 s
        this.quadSize = 0.3f + random.nextFloat() * 0.25f;
        this.hasPhysics = false;
        this.gravity = 0;
        this.xd = this.yd = this.zd = 0;
        this.alpha = 0; // faded in during tick
        // Start tick of the alternate-frame window; with a lifetime of 50 this comes out between
        // 12 and 31.
        this.lookAt = 12 + random.nextInt(Math.max(1, lifetime - 30));
        setSprite(sprites.get(0, FRAMES - 1));
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() removes the particle once its age reaches its lifetime, and no frame or
        // gaze work is done after that.
        if (removed) {
            return;
        }
        int age = this.age;
        int left = this.lifetime - this.age;
        int frame;
        // Order matters: the closed and closing cases are tested before the alternate-frame
        // window, so a window near the end gives way to the closing frame.
        if (age < 3 || left < 3) {
            frame = 0; // closed at the very start and end
        } else if (age < 6) {
            frame = 1; // opening
        } else if (left < 6) {
            frame = FRAMES - 1; // closing on its way out
        } else if (age > lookAt && age < lookAt + 12) {
            frame = lookAt % 2 == 0 ? 3 : 4; // briefly an alternate frame
        } else {
            frame = 2; // holds its stare
        }
        setSprite(sprites.get(frame, FRAMES - 1));
        // Fades over the first and last five ticks up to 0.9 opacity; for example age 2 gives 2/5
        // * 0.9 = 0.36.
        alpha = Math.min(1, Math.min(age, left) / 5f) * 0.9f;

        // stare-down: look straight at it and it closes
        Player player = Minecraft.getInstance().player;
        if (player != null && age > 8 && left > 6) {
            Vec3 to = new Vec3(x, y, z).subtract(player.getEyePosition()).normalize();
            // A dot product above 0.985 means the view direction is within about ten degrees of
            // the eye.
            if (to.dot(player.getViewVector(1)) > 0.985) {
                // Leaves six ticks, so the closing frame shows next tick; the left > 6 guard stops
                // this from firing again and pushing the end further out.
                this.lifetime = this.age + 6;
            }
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 0xF000F0;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new EyeApparitionParticle(level, x, y, z, sprites);
        }
    }
}
