package com.pelnovex.binding.oldone.dreamer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A cord tied to a dreamer during its fight. Players cut it by hitting it, and when it snaps the
 * dreamer is told which one was cut.
 *
 * <p>A cord finds its dreamer through the arena it belongs to, and removes itself once that fight
 * is over or the cord is counted as cut.
 */
public class DreamCordEntity extends Entity {

	/** Health of a fresh cord. */
	public static final float HEALTH = 40;
	/** Ticks between hums. */
	private static final int HUM_EVERY = 90;

	private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(DreamCordEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Byte> DATA_INDEX = SynchedEntityData.defineId(DreamCordEntity.class,
			EntityDataSerializers.BYTE);
	/** Last game time it was hit, drives the flare. */
	private static final EntityDataAccessor<Long> DATA_STRUCK = SynchedEntityData.defineId(DreamCordEntity.class,
			EntityDataSerializers.LONG);

	/** The arena this cord belongs to, or -1 until it is known. */
	private int arena = -1;
	@Nullable
	private DreamerEntity dreamer;

	/** Start and largest damage of the current run of hits. */
	private long lastAt = -100;
	private float lastAmount;

	public DreamCordEntity(EntityType<? extends DreamCordEntity> type, Level level) {
		super((EntityType) type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/** Spawns a cord for the dreamer at the given point. */
	static DreamCordEntity knot(ServerLevel level, DreamerEntity dreamer, int index, Vec3 at) {
		DreamCordEntity knot = new DreamCordEntity(DreamerEntities.DREAM_CORD.get(), level);
		// A spawned cord knows its arena up front. A cord loaded from disk starts at -1 and finds
		// it from its position.
		knot.arena = dreamer.hall();
		knot.dreamer = dreamer;
		// Stored as a byte, so indices above 127 read back negative.
		knot.entityData.set(DATA_INDEX, (byte) index);
		// Centre the box vertically on the given point.
		knot.moveTo(at.x, at.y - knot.getBbHeight() * 0.5, at.z, 0, 0);
		level.addFreshEntity(knot);
		return knot;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_HEALTH, HEALTH);
		builder.define(DATA_INDEX, (byte) 0);
		// -100 makes a fresh cord read as long since struck, so it does not flare on spawn.
		builder.define(DATA_STRUCK, -100L);
	}

	/** This cord's index among the dreamer's cords. */
	public int index() {
		return entityData.get(DATA_INDEX);
	}

	public float health() {
		return entityData.get(DATA_HEALTH);
	}

	/** Game ticks since it was last hit, the renderer flares the core while this is young. */
	public float struckAge(float partialTick) {
		return level().getGameTime() - entityData.get(DATA_STRUCK) + partialTick;
	}

	/** The dreamer this one is tied to, looked up through the arena. {@code null} if there is
	 * none. */
	@Nullable
	private DreamerEntity dreamer() {
		// Looked up again, on the server only, whenever the cached dreamer is missing or removed.
		// The arena is resolved once from the position and then kept.
		if ((dreamer == null || dreamer.isRemoved()) && level() instanceof ServerLevel level) {
			if (arena < 0) arena = SunkenHall.arenaAt(position());
			dreamer = arena < 0 ? null : DreamerEntity.fighting(level.getServer(), arena);
		}
		return dreamer == null || dreamer.isRemoved() ? null : dreamer;
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel level)) return;

		DreamerEntity d = dreamer();

		// Once a second, a cord whose dreamer is gone, out of the fight, or already counts this
		// cord as cut removes itself.
		if (tickCount % 20 == 0 && (d == null || d.mode() != 0 || d.cut(index()))) {
			discard();
			return;
		}

		// Offsetting by index × 17 staggers the hums of different cords. Pitch rises 0.04 per
		// index, so cord 3 hums at 1.02.
		if ((tickCount + index() * 17) % HUM_EVERY == 0) {
			level.playSound(null, getX(), getY() + 0.6, getZ(), DreamerSounds.CORD_HUM.get(),
					SoundSource.HOSTILE, 1.1f, 0.9f + index() * 0.04f);
		}
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage is only applied on the server.
		if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;

		DreamerEntity d = dreamer();
		if (d == null || d.mode() != 0) return false;
		// Only a player who is not spectating can hurt it, or damage that bypasses invulnerability.
		boolean forced = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
		Entity by = source.getEntity();
		if (!forced && (!(by instanceof Player player) || player.isSpectator())) return false;

		// At least one per hit, two for a projectile; forced damage takes all that is left.
		float dealt = forced ? health()
				: Math.max(amount, source.is(DamageTypeTags.IS_PROJECTILE) ? 2 : 1);
		// Hits within 10 ticks of the first one only count for how much they exceed the largest
		// so far, and a hit no bigger than that is ignored.
		long now = level().getGameTime();
		// The window is measured from the first hit of the run, since later hits never move
		// lastAt. Example: 5 at tick 100 deals 5, 7 at tick 105 deals 2, 6 at tick 108 is ignored,
		// and a hit at tick 110 starts a new run. Forced damage always starts a new run.
		if (now - lastAt < 10 && !forced) {
			if (dealt <= lastAmount) return false;
			float extra = dealt - lastAmount;
			lastAmount = dealt;
			dealt = extra;
		} else {
			lastAt = now;
			lastAmount = dealt;
		}
		float left = health() - dealt;
		// The synced health stops at 0, but the unclamped left decides the snap.
		entityData.set(DATA_HEALTH, Math.max(0, left));
		// Also set on the snapping hit.
		entityData.set(DATA_STRUCK, now);

		ServerLevel level = (ServerLevel) level();
		Vec3 c = getBoundingBox().getCenter();

		if (left <= 0) {
			snap(level, d, by);
		} else {
			level.playSound(null, c.x, c.y, c.z, DreamerSounds.CORD_HUM.get(), SoundSource.HOSTILE,
					1.4f, 1.5f + random.nextFloat() * 0.2f);
			level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 1, 0.6f), 1.1f), c.x, c.y, c.z, 8, 0.35, 0.35, 0.35, 0);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 4, 0.25, 0.25, 0.25, 0.08);
		}
		return true;
	}

	/** Breaks the cord with a flash and tells the dreamer which one was cut, and by whom. */
	private void snap(ServerLevel level, DreamerEntity d, @Nullable Entity by) {
		Vec3 c = getBoundingBox().getCenter();
		level.playSound(null, c.x, c.y, c.z, DreamerSounds.CORD_SNAP.get(), SoundSource.HOSTILE,
				4.0f, 0.95f + random.nextFloat() * 0.1f);
		level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
		level.sendParticles(new DustParticleOptions(new Vector3f(0.6f, 1, 0.65f), 1.6f), c.x, c.y, c.z, 40, 0.6, 0.6, 0.6, 0);
		level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 16, 0.2, 0.2, 0.2, 0.12);

		// Removed before the dreamer is told.
		discard();
		// isRemoved() is already true here, so a second hurt() in the same tick returns false and
		// cannot snap the cord twice.
		d.cordCut(index(), by);
	}

	/* Can be picked and attacked, but is not pushed or collided with. */

	@Override
	public boolean isPickable() {
		// Stops being pickable once removed.
		return !isRemoved();
	}

	@Override
	public boolean isAttackable() {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith() {
		return false;
	}

	@Override
	public boolean isIgnoringBlockTriggers() {
		return true;
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		return false;
	}

	@Override
	public ItemStack getPickResult() {
		return ItemStack.EMPTY;
	}

	@Override
	public void push(double x, double y, double z) {
	}

	/** Rendered out to 128 blocks, scaled by the view scale. */
	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		double d = 128 * getViewScale();
		// The argument is a squared distance, so the limit is squared too: 128 at view scale 1
		// gives 16384.
		return distance < d * d;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		return getBoundingBox().inflate(1);
	}

	/**
	 * Nothing is saved, so a reloaded cord starts at HEALTH and finds its arena again from its
	 * position.
	 */
	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	public String describe() {
		// The y offset of 0.6 matches the height the hum plays from.
		return String.format("cord %d at %.1f %.1f %.1f, %.0f/%.0f", index(),
				getX(), getY() + 0.6, getZ(), health(), HEALTH);
	}

	/** Normalised brightness the renderer lights the core to. A slow breath, offset per cord so
	 * they don't pulse together, and a flare right after a hit. */
	public float pulse(float partialTick) {
		double t = (level().getGameTime() + partialTick) + index() * 11.0;
		// A 120-tick breath, shifted 11 ticks per index. The flare fades out over 8 ticks after a
		// hit.
		float breath = 0.5f + 0.5f * Mth.sin((float) (t * 2 * Math.PI / 120));
		float struck = Math.max(0, 1 - struckAge(partialTick) / 8f);
		// The lowest value is 0.55. The sum can reach 1.45, so a hit at the top of a breath reads
		// 1.2 after the clamp.
		return Mth.clamp(0.55f + 0.3f * breath + 0.6f * struck, 0, 1.2f);
	}
}
