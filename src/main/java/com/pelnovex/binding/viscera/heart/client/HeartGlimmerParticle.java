/*
 * Ember particle. The constructor randomises drift, lifetime, size, warmth and a phase offset.
 * Each tick adds a small sinusoidal sideways push, sets a fading and flickering alpha, grows the
 * quad and picks the sprite from the particle's age. The Provider creates one particle per spawn
 * at the given position.
 */
package com.pelnovex.binding.viscera.heart.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/** Embers that drift upward, fading as they go. */
public class HeartGlimmerParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final float wobble;
    private final float size;

    protected HeartGlimmerParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = (random.nextFloat() - 0.5f) * 0.006f;
        this.zd = (random.nextFloat() - 0.5f) * 0.006f;
        // Rises between 0.012 and 0.022 blocks per tick, with no gravity to slow it.
        this.yd = 0.012f + random.nextFloat() * 0.010f;
        // The lifetime is between 34 and 51 ticks.
        this.lifetime = 34 + random.nextInt(18);
        this.hasPhysics = false;
        this.gravity = 0f;
        this.size = 0.07f + random.nextFloat() * 0.05f;
        this.quadSize = size;
        this.wobble = random.nextFloat() * Mth.TWO_PI;
        float warm = random.nextFloat();
        // Red stays at 1 while green and blue rise with warmth: warm 0 gives (1, 0.28, 0.18) and
        // warm 1 gives (1, 0.58, 0.30).
        setColor(1f, 0.28f + 0.30f * warm, 0.18f + 0.12f * warm);
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // The base tick can remove the particle once its age reaches its lifetime, so nothing more
        // is updated after that.
        if (removed) return;
        float life = (float) age / lifetime;
        // A little sideways drift, so they weave up rather than rising in straight lines.
        xd += Mth.sin(age * 0.23f + wobble) * 0.0008f;
        zd += Mth.cos(age * 0.19f + wobble) * 0.0008f;
        // Fade in fast, fade out slowly, and flicker.
        float fade = Math.min(life * 6f, (1f - life) * 2.5f);
        // The flicker factor swings between 0.5 and 1, at a phase set by wobble.
        alpha = Mth.clamp(fade, 0f, 1f) * (0.75f + 0.25f * Mth.sin(age * 0.9f + wobble));
        // The quad grows from 60% to full size by one fifth of the life, then holds.
        quadSize = size * (0.6f + 0.4f * Math.min(1f, life * 5f));
        setSpriteFromAge(sprites);
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Full brightness keeps the ember glowing whatever the surrounding light is.
        return LightTexture.FULL_BRIGHT;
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
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz) {
            // The velocity arguments are ignored, because the constructor picks its own random
            // drift.
            return new HeartGlimmerParticle(level, x, y, z, sprites);
        }
    }
}
