/*
 * Server-side status effect that rolls about once a second and strikes with a one-in-twelve
 * chance. Under open sky it spawns a lightning bolt near the holder's feet. Under cover, one in
 * three strikes only plays quieter, lower-pitched thunder twelve blocks above. Open sky is decided
 * by underOpenSky, which compares the column's heightmap with the block at eye level.
 */
package com.pelnovex.binding.effect;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Occasionally drops a lightning bolt where the holder stands. Never strikes under a roof.
 */
public class StormLureEffect extends BindingMobEffect {

	public StormLureEffect(MobEffectCategory category, int color) {
		super(category, color);
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		return duration % 20 == 0;
	}

	@Override
	public boolean applyEffectTick(LivingEntity entity, int amplifier) {
		if (!(entity.level() instanceof ServerLevel level)) return true;
		// With the 20-tick cadence, this makes a strike average once every twelve seconds.
		if (entity.getRandom().nextInt(12) != 0) return true;
		if (!underOpenSky(level, entity)) {
			// under a roof there is only distant thunder
			if (entity.getRandom().nextInt(3) == 0)
				level.playSound(null, entity.getX(), entity.getY() + 12,
						entity.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
						SoundSource.WEATHER,
						0.5f, 0.55f + entity.getRandom().nextFloat() * 0.2f);
			return true;
		}
		LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
		if (bolt != null) {
			// Gaussian offsets with a 0.5 spread scatter the bolt about half a block sideways at
			// the holder's height.
			bolt.moveTo(entity.getX() + entity.getRandom().nextGaussian() * 0.5, entity.getY(),
					entity.getZ() + entity.getRandom().nextGaussian() * 0.5);
			level.addFreshEntity(bolt);
		}
		return true;
	}

	public static boolean underOpenSky(Level level, Entity entity) {
		BlockPos head = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
		// MOTION_BLOCKING gives the first y above the highest blocking block in the column. If
		// that is at or below the eye block, nothing overhead can stop the bolt.
		return level.getHeight(Heightmap.Types.MOTION_BLOCKING, head.getX(), head.getZ()) <= head.getY();
	}
}
