/*
 * Fires a thrown stone that deals fixed damage to an entity it hits directly and then, on any
 * impact, deals falloff damage and slowness to living entities around the impact point before
 * spawning particles and a sound and removing itself. When the owner is a Stonebearer,
 * Stonebearers are left out of both the direct hit and the splash. The static lob method builds a
 * launch velocity by bisecting the speed against reach, which steps a per-tick trajectory using
 * the same GRAVITY the entity flies with.
 */
package com.pelnovex.binding.viscera.abyss;

import com.pelnovex.binding.advancement.ModTriggers;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Vom Stonebearer geworfener Nierenstein. Zersplittert beim Aufprall und verletzt und verlangsamt dabei auch
 * Umstehende.
 */
public class KidneyStoneEntity extends ThrowableItemProjectile {
	/**
	 * Shared by getDefaultGravity and reach, so the lob solver simulates the gravity the stone
	 * actually has; changing it changes both.
	 */
	public static final double GRAVITY = 0.05;
	private static final float HIT = 4f;
	private static final float SHARDS = 2.5f;
	/**
	 * Splash radius in blocks: it inflates the search box, caps the centre distance (plus half the
	 * victim's width), and sets the falloff divisor BURST + 1 = 3.5.
	 */
	private static final double BURST = 2.5;
	private static final Vector3f DUST = new Vector3f(0.85f, 0.72f, 0.42f);

	public KidneyStoneEntity(EntityType<? extends KidneyStoneEntity> type, Level level) {
		super(type, level);
	}

	public KidneyStoneEntity(Level level, LivingEntity thrower) {
		super(AbyssEntities.KIDNEY_STONE.get(), thrower, level);
	}

	public KidneyStoneEntity(Level level, double x, double y, double z) {
		super(AbyssEntities.KIDNEY_STONE.get(), x, y, z, level);
	}

	@Override
	protected Item getDefaultItem() {
		return AbyssEntities.KIDNEY_STONE_ITEM.get();
	}

	@Override
	protected double getDefaultGravity() {
		return GRAVITY;
	}

	private boolean stonebearers() {
		return getOwner() instanceof StonebearerEntity;
	}

	@Override
	protected boolean canHitEntity(Entity target) {
		// Only stones owned by a Stonebearer pass through Stonebearers, the thrower included;
		// stones with any other owner can hit them.
		return super.canHitEntity(target) && (!stonebearers() || !(target instanceof StonebearerEntity));
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		super.onHitEntity(result);

		Entity hit = result.getEntity();
		hit.hurt(damageSources().source(AbyssEntities.KIDNEY_STONE_HIT, getOwner(), this), HIT);
		// The trigger fires only when the stone's owner is a player and the entity hit is a
		// Stonebearer.
		if (hit instanceof StonebearerEntity && getOwner() instanceof Player player) {
			ModTriggers.fire(player, "return_to_sender");
		}
	}

	@Override
	protected void onHit(HitResult result) {
		super.onHit(result);
		if (!(level() instanceof ServerLevel level)) return;

		// Null for block hits, so every nearby entity takes splash; on an entity hit the struck
		// one is skipped below because onHitEntity has already dealt HIT through super.onHit.
		Entity struck = result instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
		Vec3 at = result.getLocation();
		for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(BURST))) {
			if (living == struck || (stonebearers() && living instanceof StonebearerEntity) || !living.isAlive()) {
				continue;
			}
			// Measured from the victim's mid-height, not its feet, to the impact point.
			double dist = living.position().add(0, living.getBbHeight() * 0.5, 0).distanceTo(at);
			if (dist > BURST + living.getBbWidth() * 0.5) continue;

			// Falloff example: dist 0 gives 1.2, clamped to 1.0, so 2.5 damage; dist 2.0 gives 1.2
			// - 2/3.5 = 0.63, so about 1.57; dist 3.0 gives 0.34, clamped to 0.35, so 0.875.
			float cut = SHARDS * (float) Mth.clamp(1.2 - dist / (BURST + 1), 0.35, 1.0);
			// Slowness (40 ticks) is added only when hurt reports that the damage took effect.
			if (living.hurt(damageSources().source(AbyssEntities.KIDNEY_STONE_HIT, getOwner(), this), cut)) {
				living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), getOwner());
			}
		}
		// der direkt getroffene hinkt gesondert
		if (struck instanceof LivingEntity living && living.isAlive()) {
			// The struck entity gets a longer slowness (50 ticks) whether or not the direct damage
			// landed.
			living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0), getOwner());
		}

		level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, getItem()),
				at.x, at.y + 0.1, at.z, 22, 0.15, 0.15, 0.15, 0.22);
		level.sendParticles(new DustParticleOptions(DUST, 1.1f),
				at.x, at.y + 0.1, at.z, 12, 0.35, 0.2, 0.35, 0.0);
		level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.1, at.z, 8, 0.2, 0.2, 0.2, 0.35);
		level.playSound(null, at.x, at.y, at.z, AbyssSounds.KIDNEY_STONE_SHATTER.get(),
				SoundSource.HOSTILE, 1f, 0.85f + random.nextFloat() * 0.3f);
		discard();
	}

	// --- Wurfloesung ----------------------------------------------------------------------------

	/**
	 * Geschwindigkeit fuer einen Bogenwurf von {@code from} nach {@code to}, mit zufaelliger Streuung in Tempo
	 * und Richtung je nach {@code inaccuracy}.
	 */
	public static Vec3 lob(Vec3 from, Vec3 to, float inaccuracy, RandomSource random) {
		Vec3 delta = to.subtract(from);
		double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		// Pitch is the larger of a distance lerp (24 degrees at 0 blocks up to 44 at 16 or more)
		// and the elevation to the target plus 22, capped at 70; e.g. 8 blocks level gives max(34,
		// 22) = 34, and 4 across with 6 up gives 78.3, capped to 70.
		double angle = Math.toRadians(Math.min(70.0, Math.max(
				Mth.lerp(Mth.clamp(horizontal / 16.0, 0.0, 1.0), 24.0, 44.0),
				Math.toDegrees(Math.atan2(delta.y, horizontal)) + 22.0)));

		// Mindestspeed ueber den abwaertsbeschleunigten Schusstest erraten
		double lo = 0.2, hi = 2.6;
		// Fourteen halvings of [0.2, 2.6] narrow the speed to about 0.00015; whenever reach falls
		// short, including its 0 results, the lower bound rises.
		for (int i = 0; i < 14; i++) {
			double mid = (lo + hi) * 0.5;
			if (reach(mid, angle, delta.y) < horizontal) lo = mid;
			else hi = mid;
		}
		// Scatter grows with inaccuracy: per unit, speed has a 3% Gaussian deviation and yaw has 2
		// degrees; pitch is not randomized.
		double speed = (lo + hi) * 0.5 * (1.0 + random.nextGaussian() * 0.03 * inaccuracy);
		double yaw = Math.atan2(delta.z, delta.x) + random.nextGaussian() * Math.toRadians(2.0) * inaccuracy;
		return new Vec3(Math.cos(yaw) * Math.cos(angle) * speed, Math.sin(angle) * speed,
				Math.sin(yaw) * Math.cos(angle) * speed);
	}

	/** Simuliert die Flugbahn und liefert die horizontale Weite beim Absinken auf Hoehe {@code dy}. */
	private static double reach(double speed, double angle, double dy) {
		// Each tick moves by the velocity, then applies 0.99 drag to both axes and subtracts
		// GRAVITY from vy, for at most 120 ticks.
		double vx = Math.cos(angle) * speed, vy = Math.sin(angle) * speed;
		double x = 0.0, y = 0.0;
		for (int t = 0; t < 120; t++) {
			double nx = x + vx, ny = y + vy;
			// On the first descending step that reaches dy, x is interpolated between the two
			// positions; if the stone was already below dy before that step, 0 is returned.
			if (vy < 0.0 && ny <= dy) return y < dy ? 0.0 : x + (nx - x) * (y - dy) / (y - ny);
			x = nx;
			y = ny;
			vx *= 0.99;
			vy = vy * 0.99 - GRAVITY;
		}
		// Not descending to dy within 120 ticks also returns 0, which the bisection treats as too
		// short.
		return 0.0;
	}
}
