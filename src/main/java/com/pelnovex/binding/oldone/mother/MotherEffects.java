package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ambient particles around the Mother: drips, mist, bleeding cords and the
 * burst from her split.
 */
public final class MotherEffects {
	private MotherEffects() {
	}

	/** Thin blood mist drifting around her body. */
	private static final DustParticleOptions MIST =
			new DustParticleOptions(new Vector3f(0.42f, 0.05f, 0.06f), 2.6f);

	/**
	 * In modes 3 and 4 nothing at all is spawned.
	 */
	static void tick(MotherEntity mother) {
		Level level = mother.level();
		RandomSource random = mother.getRandom();
		byte mode = mother.mode();

		/* No ambient particles in modes 3 and 4. */
		if (mode == 3 || mode == 4) {
			return;
		}

		Vec3 c = mother.centre(1.0f);
		double r = 6.0;

		if (random.nextInt(3) == 0) {
			/* A drip from a random point on the lower half of her body. */
			double a = random.nextDouble() * Math.PI * 2.0;
			// s is the horizontal fraction of the radius, from 0.3 to 0.9. The height sqrt(1 - s²)
			// keeps the drip on the lower half of the sphere. With s = 0.6 the drip sits 0.8 × 6 ×
			// 0.95 = 4.56 below the centre.
			double s = 0.3 + random.nextDouble() * 0.6;
			level.addParticle(ModParticles.BLOOD_DRIP.get(),
					c.x + Math.cos(a) * r * s,
					c.y - r * Math.sqrt(1.0 - s * s) * 0.95,
					c.z + Math.sin(a) * r * s,
					0.0, 0.0, 0.0);
		}

		if (random.nextInt(6) == 0) {
			// Halving the vertical part before normalising flattens the mist shell. Its distance
			// is 7.5 to 10.5 blocks from the centre.
			Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.5, random.nextGaussian())
					.normalize()
					.scale(r + 1.5 + random.nextDouble() * 3.0);
			level.addParticle(MIST, c.x + d.x, c.y + d.y, c.z + d.z, 0.0, 0.004, 0.0);
		}

		/* Now and then a drop falls from a random uncut cord, lower where it sags. */
		if (random.nextInt(5) == 0 && mother.cordsLeft() > 0) {
			Vec3[] anchors = mother.anchors();
			// Any of the six cords may be picked. A cut one yields no drop, so fewer cords means
			// fewer drops.
			int i = random.nextInt(6);
			if (!mother.cordCut(i)) {
				Vec3 root = mother.cordRoot(i, anchors[i], 1.0f);
				double f = 0.15 + random.nextDouble() * 0.7;
				Vec3 p = root.lerp(anchors[i], f)
						.add(0.0, -0.4 - Math.sin(f * Math.PI) * (0.6 + 2.5 * mother.slack(1.0f)), 0.0);
				level.addParticle(ModParticles.BLOOD_DRIP.get(), p.x, p.y, p.z, 0.0, 0.0, 0.0);
			}
		}

		/* Once split, a burst of blood rises from her top on each beat. */
		if (mother.split() && mother.beatNow()) {
			// The top is 0.72 × 6 = 4.32 above the centre.
			Vec3 top = c.add(0.0, r * 0.72, 0.0);
			for (int i = 0; i < 6; i++) {
				level.addParticle(ModParticles.BLOOD.get(),
						top.x + random.nextGaussian() * 0.6, top.y + 0.8, top.z + random.nextGaussian() * 0.6,
						random.nextGaussian() * 0.1, 0.25 + random.nextDouble() * 0.2, random.nextGaussian() * 0.1);
			}
		}
	}
}
