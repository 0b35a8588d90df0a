package com.pelnovex.binding.backofsky.kin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The throw form of the star-ember: thrown like a snowball, it trails light in the air and, where
 * it lands, sets an ember light at the block it touches for 60 seconds.
 */
public class ThrownStarEmber extends ThrowableItemProjectile {

	public ThrownStarEmber(EntityType<? extends ThrownStarEmber> type, Level level) { super(type, level); }

	public ThrownStarEmber(Level level, LivingEntity thrower) {
		super(SkyKinEntities.THROWN_STAR_EMBER.get(), thrower, level);
	}

	public ThrownStarEmber(Level level, double x, double y, double z) {
		super(SkyKinEntities.THROWN_STAR_EMBER.get(), x, y, z, level);
	}

	@Override
	protected Item getDefaultItem() {
		return SkyKinItems.STAR_EMBER.get();
	}

	@Override
	public void tick() {
		super.tick();
		// Client only, from the second tick, on about half the ticks.
		if (level().isClientSide && tickCount > 1 && random.nextInt(2) == 0) {
			// the flight shows the ember it carries - cool starlight, not fire
			level().addParticle(ParticleTypes.END_ROD, getX(), getY() + 0.1, getZ(),
					0, 0, 0);
		}
	}

	@Override
	protected void onHit(HitResult result) {
		super.onHit(result);
		// Server only. A projectile already removed does not burst again.
		if (!(level() instanceof ServerLevel level) || isRemoved()) return;
		// A block hit aims at the neighbour on the struck face's side, an entity hit at the
		// entity's block, and anything else at the projectile's own block.
		var pos = result instanceof BlockHitResult bhr
				? bhr.getBlockPos().relative(bhr.getDirection())
				: result instanceof EntityHitResult ehr
						? ehr.getEntity().blockPosition() : blockPosition();
		burst(level, pos);
		discard();
	}

	private void burst(ServerLevel level, BlockPos at) {
		// Light the struck block, else the first neighbour that takes the light.
		BlockPos lit = null;
		// 1200 ticks is 60 seconds. Neighbours are tried in Direction.values() order.
		if (EmberLightBlock.light(level, at, 1200)) lit = at;
		else for (var d : Direction.values()) {
			if (EmberLightBlock.light(level, at.relative(d), 1200)) {
				lit = at.relative(d);
				break;
			}
		}
		// If nothing took the light, sound and particles play at the projectile itself.
		double fx = lit != null ? lit.getX() + 0.5 : getX();
		double fy = lit != null ? lit.getY() + 0.5 : getY();
		double fz = lit != null ? lit.getZ() + 0.5 : getZ();
		level.playSound(null, fx, fy, fz, SkyKinSounds.STAR_EMBER.get(), SoundSource.PLAYERS,
				1.0f, 0.9f + random.nextFloat() * 0.2f);
		level.sendParticles(ParticleTypes.END_ROD, fx, fy, fz, 16,
				0.15, 0.15, 0.15, 0.08);
		level.sendParticles(ParticleTypes.WAX_OFF, fx, fy, fz,
				10, 0.4, 0.4, 0.4, 0.5);
	}
}
