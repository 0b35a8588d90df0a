package com.pelnovex.binding.invasion;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What each invasion kind gives the moment: how its thing rises, where its kin come through, the room it takes,
 * and the sound it brings.
 * <p>
 * The invasion hands off to its director, one per {@link InvasionKind}; the {@code switch} in {@link #of} cannot
 * compile until every kind has an answer.</p>
 */
public abstract class Director {
	/**
	 * Each call builds a new director, so per-invasion state such as the Gate's emerged flag is
	 * never shared between invasions.
	 */
	static Director of(InvasionKind kind) {
		return switch (kind) {
			case WHORL -> new StarDirector();
			case MIRE -> new PoolDirector();
			case VISCERA -> new HeartDirector();
			case GATE -> new EyeDirector();
		};
	}

	/** What sounds when the moment breaks. */
	public abstract SoundEvent momentSound();

	/** The radius the dome grows to at full size. */
	public abstract float firstRadius();

	/** Its largest radius at once; by default the same as {@link #firstRadius}. */
	public float mostRadius() {
		// Only kinds whose dome can outgrow its first size need to override this.
		return firstRadius();
	}

	/**
	 * The dome's size at a given {@code age}: eased from nothing to {@link #firstRadius} over 160 ticks.
	 *
	 * @param age the invasion's age
	 * @return blocks
	 */
	public float radiusAt(long age) {
		// Smoothstep over 160 ticks: at age 40, t is 0.25 and the factor is 0.15625, so a 14-block
		// dome is about 2.2 blocks wide. The clamp holds it at 0 for negative ages and at full
		// size after age 160.
		float t = Mth.clamp(age / 160.0F, 0, 1);
		return firstRadius() * t * t * (3 - 2 * t);
	}

	/**
	 * Raise this kind's thing once the moment breaks.
	 *
	 * @param level    the server
	 * @param invasion the moment (read only)
	 * @param age      ticks since it stirred
	 */
	public abstract void rise(ServerLevel level, Invasion invasion, long age);

	/**
	 * Its own beat while open. Empty by default.
	 *
	 * @param level    the server
	 * @param invasion the moment (read only)
	 * @param age      ticks since it stirred
	 */
	public void open(ServerLevel level, Invasion invasion, long age) {}

	/**
	 * A second beat. Empty by default.
	 *
	 * @param level    the server
	 * @param invasion the moment (read only)
	 */
	public void second(ServerLevel level, Invasion invasion) {}

	/**
	 * Where one from the far side comes through, or {@code null} for nowhere.
	 *
	 * @param level    the server
	 * @param invasion the moment (read only)
	 * @param kin      what is coming
	 * @param random   the invasion's random
	 * @return the door, or {@code null} for none
	 */
	@Nullable
	public abstract Vec3 comeFrom(ServerLevel level, Invasion invasion, InvasionKin.Kin kin, RandomSource random);

	/**
	 * Something of its kin came through: a burst of the kind's light and its fade particle. Purely decorative.
	 *
	 * @param level    the server
	 * @param invasion the moment (read only)
	 * @param mob      what came
	 * @param kin      it
	 */
	public void cameThrough(ServerLevel level, Invasion invasion, Mob mob, InvasionKin.Kin kin) {
		// Centred on the box rather than the feet, so tall mobs burst from their middle.
		Vec3 at = mob.getBoundingBox().getCenter();
		level.sendParticles(new DustParticleOptions(invasion.kind().light(), 1.6F), at.x, at.y, at.z, 24, 0.4, 0.6, 0.4, 0.05);
		level.sendParticles(fadeParticle(), at.x, at.y, at.z, 14, 0.4, 0.5, 0.4, 0.15);
	}

	/**
	 * The dome has begun its next phase. Empty by default.
	 *
	 * @param level    the server
	 * @param invasion the moment (read only)
	 * @param phase    the new phase
	 */
	public void newPhase(ServerLevel level, Invasion invasion, int phase) {}

	/**
	 * The invasion has ended. Empty by default.
	 *
	 * @param level    the server
	 * @param invasion the moment (read only)
	 * @param dealt    whether it was dealt with
	 */
	public void end(ServerLevel level, Invasion invasion, boolean dealt) {}

	/**
	 * The particle this kind fades into.
	 *
	 * @return the particle
	 */
	public abstract ParticleOptions fadeParticle();

	/** What to keep in the save. Most keep nothing. */
	public CompoundTag save() {
		// A new empty tag each call, which the default load ignores.
		return new CompoundTag();
	}

	/**
	 * @param tag what {@code save} made
	 */
	public void load(CompoundTag tag) {}

	/**
	 * A loaded place on the ground near the middle, within 8 blocks of the centre's height, where the given mob's
	 * box fits free of blocks and liquid.
	 *
	 * @param level     the server
	 * @param invasion  the moment (read only)
	 * @param mob       whose size to fit
	 * @param minRange  the least distance from the middle
	 * @param maxRange  the most distance from the middle
	 * @param random    the invasion's random
	 * @return a free place, or {@code null} if none was found after ten tries
	 */
	@Nullable
	protected static Vec3 onGround(ServerLevel level, Invasion invasion, Mob mob, double minRange, double maxRange,
		RandomSource random) {
		Vec3 c = invasion.middle();
		// Each try picks a fresh angle and distance. Failed tries are not remembered, so the same
		// column can come up again.
		for (int i = 0; i < 10; i++) {
			double angle = random.nextDouble() * Math.PI * 2;
			// The distance is uniform between the bounds, not uniform by area, so spots fall more
			// densely toward the inner edge of the ring.
			double range = Mth.lerp(random.nextDouble(), minRange, maxRange);
			int x = Mth.floor(c.x + Math.cos(angle) * range);
			int z = Mth.floor(c.z + Math.sin(angle) * range);

			// Unloaded columns are skipped before the heightmap is read.
			if (!level.isLoaded(new BlockPos(x, invasion.centre().getY(), z))) continue;
			// This is the first free block above the highest motion-blocking block that isn't
			// leaves, so tree canopies never count as ground.
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			// A column more than 8 blocks above or below the centre is rejected, whatever its
			// other merits.
			if (Math.abs(y - invasion.centre().getY()) > 8) continue;

			// Centred in the block column, with the feet on the ground surface.
			Vec3 at = new Vec3(x + 0.5, y, z + 0.5);
			// The box comes from the type's dimensions, since the mob has not been moved here yet.
			AABB box = mob.getType().getDimensions().makeBoundingBox(at);
			if (level.noCollision(box) && !level.containsAnyLiquid(box)) return at;
		}
		return null;
	}

	/**
	 * A loaded place on the ground near the middle, within 8 blocks of the centre's height, with two blocks of
	 * open space and no fluid at the feet.
	 *
	 * @param level     the server
	 * @param invasion  the moment (read only)
	 * @param minRange  the least distance from the middle
	 * @param maxRange  the most distance from the middle
	 * @param random    the invasion's random
	 * @return a free place, or {@code null} if none was found after ten tries
	 */
	@Nullable
	protected static Vec3 onGround(ServerLevel level, Invasion invasion, double minRange, double maxRange,
		RandomSource random) {
		Vec3 c = invasion.middle();
		for (int i = 0; i < 10; i++) {
			double angle = random.nextDouble() * Math.PI * 2;
			double range = Mth.lerp(random.nextDouble(), minRange, maxRange);
			int x = Mth.floor(c.x + Math.cos(angle) * range);
			int z = Mth.floor(c.z + Math.sin(angle) * range);

			if (!level.isLoaded(new BlockPos(x, invasion.centre().getY(), z))) continue;
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			if (Math.abs(y - invasion.centre().getY()) > 8) continue;

			BlockPos feet = new BlockPos(x, y, z);
			// Feet and head blocks must both have no collision shape. Fluid is tested only at the
			// feet.
			if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
				&& level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
				&& level.getFluidState(feet).isEmpty())
				return new Vec3(x + 0.5, y, z + 0.5);
		}
		return null;
	}
}
