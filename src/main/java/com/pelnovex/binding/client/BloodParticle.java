package com.pelnovex.binding.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A drop of blood: either a heavier, thrown gobbet or a small, slow drip. It
 * splashes flat when it lands and fades out shortly after.
 */
public class BloodParticle extends TextureSheetParticle {

	private boolean splashed;

	protected BloodParticle(ClientLevel level, double x, double y, double z,
	                        double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, boolean drip) {
		super(level, x, y, z);
		// keeps the velocity it was spawned with; a gobbet gets an extra upward kick
		this.xd = xSpeed;
		this.yd = drip ? ySpeed : ySpeed + 0.08;
		this.zd = zSpeed;

		this.gravity = drip ? 0.45f : 0.95f;
		this.friction = drip ? 0.92f : 0.97f;
		this.hasPhysics = true;

		this.lifetime = drip ? 25 + random.nextInt(25) : 30 + random.nextInt(40);
		this.quadSize = drip ? 0.025f + random.nextFloat() * 0.025f : 0.05f + random.nextFloat() * 0.06f;

		// a slightly different shade per drop, so a row of them does not look uniform
		float shade = 0.75f + random.nextFloat() * 0.25f;
		setColor(shade, shade, shade);

		pickSprite(sprites);
	}

	@Override
	public void tick() {
		super.tick();
		if (onGround && !splashed) {
			// on landing it spreads, stops sliding and is gone within 40 ticks
			splashed = true;
			this.quadSize *= 1.6f;
			this.zd = 0;
			this.xd = 0;
			this.lifetime = Math.min(this.lifetime, this.age + 40);
		}
		if (lifetime - age < 10) this.alpha = (lifetime - age) / 10f;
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
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
		                               double xSpeed, double ySpeed, double zSpeed) {
			return new BloodParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, false);
		}
	}

	public static class DripProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public DripProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
		                               double xSpeed, double ySpeed, double zSpeed) {
			return new BloodParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, true);
		}
	}
}
