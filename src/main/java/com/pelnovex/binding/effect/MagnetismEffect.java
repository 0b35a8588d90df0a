/*
 * Server-side status effect that every tick pulls dropped items and experience orbs toward the
 * middle of the holder's body. It scans the holder's box grown by eight blocks on each side, skips
 * items still under pickup delay and anything within 0.6 blocks of the target, and blends the pull
 * into each object's current motion.
 */
package com.pelnovex.binding.effect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pulls nearby dropped items and experience toward the holder. */
public class MagnetismEffect extends BindingMobEffect {

	private static final double RANGE = 8.0;

	public MagnetismEffect(MobEffectCategory category, int color) {
		super(category, color);
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		return true;
	}

	@Override
	public boolean applyEffectTick(LivingEntity entity, int amplifier) {
		if (entity.level().isClientSide || entity.isSpectator()) return true;
		AABB area = entity.getBoundingBox().inflate(RANGE);
		Vec3 target = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
		for (Entity e : entity.level().getEntities(entity, area,
				e -> e instanceof ItemEntity || e instanceof ExperienceOrb)) {
			if (e instanceof ItemEntity item && item.hasPickUpDelay()) continue;
			Vec3 pull = target.subtract(e.position());
			double dist = pull.length();
			if (dist < 0.6) continue;
			// Keeps 60% of the old velocity and adds a fixed 0.35 step toward the target, so an
			// item at rest moves at 0.35 at once, while repeated ticks damp any overshoot.
			e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(pull.normalize().scale(0.35)));
			e.hasImpulse = true;
		}
		return true;
	}
}
