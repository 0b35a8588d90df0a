package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.OldOneEntities;
import com.pelnovex.binding.oldone.OldOneSounds;
import com.pelnovex.binding.oldone.Participants;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A wandering globe loosed by the Yog. It steers toward its mark and bursts when close,
 * hurting, knocking back and slowing the mark; after {@link #LIFE} ticks it pops on its own.
 */
public class YogGlobeEntity extends FlyingMob {
	/** Vertical offset from the entity origin to the globe's centre. */
	public static final float RADIUS = 0.6F;
	/** Distance from the globe's centre to the mark's centre at which it bursts. */
	private static final double BURST = 1.6;
	/**
	 * Speed in blocks per tick that the steering blends toward; it also sets the flying-speed
	 * attribute.
	 */
	private static final double SPEED = 0.28;
	/** Ticks before the globe pops on its own. */
	private static final int LIFE = 400;

	/** Entity id of the current mark, synced to the client; -1 for none. */
	private static final EntityDataAccessor<Integer> DATA_MARK =
			SynchedEntityData.defineId(YogGlobeEntity.class, EntityDataSerializers.INT);

	/**
	 * Saved with the globe so the owner can be looked up again after a reload; the cached owner
	 * itself is not saved.
	 */
	@Nullable
	private UUID ownerId;
	/**
	 * Saved and used on the server to find the mark. The client learns of the mark only through
	 * DATA_MARK.
	 */
	@Nullable
	private UUID markId;
	/** Cached owner, resolved from {@link #ownerId}. */
	@Nullable
	private YogSothothEntity owner;

	public YogGlobeEntity(EntityType<? extends YogGlobeEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setNoGravity(true);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return FlyingMob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 6.0D)
				.add(Attributes.FLYING_SPEED, SPEED)
				.add(Attributes.FOLLOW_RANGE, 64.0D);
	}

	/** Spawns a globe centred at {@code at}, moving with {@code velocity} toward {@code mark}. */
	static YogGlobeEntity loose(ServerLevel level, @Nullable YogSothothEntity owner, Vec3 at, Vec3 velocity, @Nullable Player mark) {
		YogGlobeEntity globe = new YogGlobeEntity(OldOneEntities.YOG_GLOBE.get(), level);
		globe.owner = owner;
		globe.ownerId = owner == null ? null : owner.getUUID();
		// The entity origin sits RADIUS below the globe's centre.
		globe.moveTo(at.x, at.y - RADIUS, at.z, 0.0F, 0.0F);
		globe.setDeltaMovement(velocity);
		globe.setMark(mark);
		// Together with removeWhenFarAway returning false, this keeps the globe from despawning
		// before it bursts or pops.
		globe.setPersistenceRequired();
		level.addFreshEntity(globe);
		return globe;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_MARK, -1);
	}

	private void setMark(@Nullable Player mark) {
		this.markId = mark == null ? null : mark.getUUID();
		this.entityData.set(DATA_MARK, mark == null ? -1 : mark.getId());
	}

	/** The current mark, resolved from the synced id; null when there is none. */
	@Nullable
	public Entity mark() {
		int id = this.entityData.get(DATA_MARK);
		return id < 0 ? null : this.level().getEntity(id);
	}

	/** The Yog this globe belongs to, or null if it is unknown or removed. */
	@Nullable
	public YogSothothEntity owner() {
		// The owner is looked up only on the server and only while none is cached. A removed
		// cached owner yields null but stays cached.
		if (this.owner == null && this.ownerId != null && this.level() instanceof ServerLevel level
				&& level.getEntity(this.ownerId) instanceof YogSothothEntity yog) {
			this.owner = yog;
		}
		return this.owner != null && !this.owner.isRemoved() ? this.owner : null;
	}

	@Override
	public void tick() {
		super.tick();
		if (!(this.level() instanceof ServerLevel level)) {
			// Client: a dust trail around the globe.
			if (this.tickCount % 3 == 0) {
				float[] a = YogBody.DUST[this.random.nextInt(YogBody.DUST.length)];
				float[] b = YogBody.DUST[this.random.nextInt(YogBody.DUST.length)];
				this.level().addParticle(new net.minecraft.core.particles.DustColorTransitionOptions(
								new org.joml.Vector3f(a[0], a[1], a[2]), new org.joml.Vector3f(b[0], b[1], b[2]), 0.8F),
						this.getX() + (this.random.nextDouble() - 0.5D) * 0.8D,
						this.getY() + RADIUS + (this.random.nextDouble() - 0.5D) * 0.8D,
						this.getZ() + (this.random.nextDouble() - 0.5D) * 0.8D,
						0.0, 0.0, 0.0);
			}
			return;
		}

		// Because "Age" is saved, the life carries over a reload, and the globe pops on tick 401.
		if (this.tickCount > LIFE) {
			pop(level);
			return;
		}

		// Re-pick the nearest eligible player when the mark is gone, ineligible, in another level
		// or more than 64 blocks away.
		Player mark = this.markId == null ? null : level.getPlayerByUUID(this.markId);
		// The 64-block limit is compared squared, as 4096.
		if (!(mark instanceof ServerPlayer sp) || !Participants.eligible(sp)
				|| mark.level() != level || mark.distanceToSqr(this) > 64.0 * 64.0) {
			// This may be null, which clears the mark on both sides and lets the globe drift to a
			// stop.
			mark = nearest(level);
			setMark(mark);
		}

		Vec3 v = this.getDeltaMovement();
		if (mark != null) {
			// Steer toward the mark's centre with a small wobble; burst once close enough.
			Vec3 to = mark.getBoundingBox().getCenter().subtract(this.position().add(0.0D, RADIUS, 0.0D));
			if (to.length() < BURST) {
				burst(level, mark);
				return;
			}
			// The entity id offsets the wobble phase so globes loosed together spread apart.
			Vec3 want = to.normalize().scale(SPEED)
					.add(Math.sin(this.tickCount * 0.21 + this.getId()) * 0.05D,
							Math.sin(this.tickCount * 0.17) * 0.04D,
							Math.cos(this.tickCount * 0.19 + this.getId()) * 0.05D);
			// This closes 8% of the gap to the wanted velocity each tick. For example, from rest
			// toward a mark straight ahead, the first tick gives 0.08 × 0.28 ≈ 0.022.
			v = v.add(want.subtract(v).scale(0.08));
		} else {
			// With no mark, the velocity loses 10% per tick.
			v = v.scale(0.9);
		}
		if (this.horizontalCollision) {
			// An upward nudge on hitting a wall lets the globe climb over it.
			v = v.add(0.0D, 0.08D, 0.0D);
		}
		this.setDeltaMovement(v);
	}

	@Nullable
	private Player nearest(ServerLevel level) {
		Player best = null;
		// Only players within 48 blocks are picked, while a kept mark may be up to 64 blocks away,
		// so a mark near the edge is not dropped and re-picked every tick.
		double bestD = 48.0 * 48.0;
		for (ServerPlayer player : level.players()) {
			if (!Participants.eligible(player)) continue;
			double d = player.distanceToSqr(this);
			if (d < bestD) {
				bestD = d;
				best = player;
			}
		}
		return best;
	}

	@Override
	public void travel(Vec3 input) {
		// Moves by the delta movement unchanged; all steering and damping happen in tick.
		this.move(MoverType.SELF, this.getDeltaMovement());
	}

	/** Hurts, knocks back and slows the mark, then removes the globe. */
	private void burst(ServerLevel level, Player mark) {
		YogSothothEntity yog = owner();
		// The damage is credited to the Yog when known, otherwise to the globe itself.
		mark.hurt(OldOneDamage.source(level, OldOneDamage.YOG_CRUSH, yog != null ? yog : this),
				5.0F * OldOneDamage.scale(level));

		Vec3 from = this.position();
		Vec3 away = new Vec3(mark.getX() - from.x, 0.0D, mark.getZ() - from.z);
		// With the mark straight above or below, there is no horizontal direction, so the shove
		// falls back to +X.
		away = away.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : away.normalize();
		// Without ground ahead, bend the shove toward the Yog's heart.
		Vec3 heart = yog != null ? yog.heart() : null;
		// The heart pull is weighted 1.6 against the unit shove before renormalising, so it
		// outweighs the outward push.
		if (heart != null && !groundAhead(level, mark, away)) {
			Vec3 in = new Vec3(heart.x - mark.getX(), 0.0D, heart.z - mark.getZ());
			if (in.lengthSqr() > 1.0E-4D) {
				away = away.add(in.normalize().scale(1.6D)).normalize();
			}
		}
		// Dismounting first lets the shove act on the player rather than being lost on the mount.
		if (mark.isPassenger()) {
			mark.stopRiding();
		}
		mark.setDeltaMovement(mark.getDeltaMovement().add(away.x * 0.4D, 0.2D, away.z * 0.4D));
		// Makes the server send the new velocity to the player's client.
		mark.hurtMarked = true;
		mark.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0), this);

		Vec3 c = this.position().add(0.0D, RADIUS, 0.0D);
		level.playSound(null, c.x, c.y, c.z, OldOneSounds.YOG_GLOBE_BURST.get(), SoundSource.HOSTILE, 2.5F,
				0.9F + this.random.nextFloat() * 0.2F);
		// 60 particles become 15 per colour pair in colour().
		colour(level, c, 60);
		this.discard();
	}

	/** Whether there is collidable ground within five blocks below both points along the shove's path. */
	private static boolean groundAhead(ServerLevel level, Player mark, Vec3 way) {
		// Probes 1.5 and 3 blocks along the shove. Each probe starts half a block below the feet
		// and checks five blocks down; both probes must find a collidable block.
		for (double d : new double[]{1.5D, 3.0D}) {
			net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.containing(
					mark.getX() + way.x * d, mark.getY() - 0.5D, mark.getZ() + way.z * d);
			boolean any = false;
			for (int k = 0; k < 5 && !any; k++) {
				any = !level.getBlockState(p.below(k)).getCollisionShape(level, p.below(k)).isEmpty();
			}
			if (!any) return false;
		}
		return true;
	}

	/** Pops the globe from outside; does nothing on the client or once removed. */
	void popNow() {
		if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
		pop(level);
	}

	private void pop(ServerLevel level) {
		Vec3 c = this.position().add(0.0D, RADIUS, 0.0D);
		level.playSound(null, c.x, c.y, c.z, OldOneSounds.YOG_GLOBE_POP.get(), SoundSource.HOSTILE, 1.5F,
				0.9F + this.random.nextFloat() * 0.3F);
		colour(level, c, 40);
		this.discard();
	}

	/** A burst of coloured dust and end-rod particles at {@code c}. */
	private void colour(ServerLevel level, Vec3 c, int count) {
		// This reads DUST[0] to DUST[3], so DUST needs at least four entries. count / 4 rounds
		// down.
		for (int k = 0; k < 4; k++) {
			float[] a = YogBody.DUST[k];
			float[] b = YogBody.DUST[(k + 1) % YogBody.DUST.length];
			level.sendParticles(new net.minecraft.core.particles.DustColorTransitionOptions(
							new org.joml.Vector3f(a[0], a[1], a[2]), new org.joml.Vector3f(b[0], b[1], b[2]), 1.3F),
					c.x, c.y, c.z, count / 4, 0.45D, 0.45D, 0.45D, 0.0D);
		}
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, c.x, c.y, c.z,
				6, 0.2D, 0.2D, 0.2D, 0.12D);
	}

	/** Ignores damage caused by the Yog's body or by other globes. */
	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Fire from the Yog's body or from other globes must not break globes.
		if (source.getEntity() instanceof YogBody || source.getEntity() instanceof YogGlobeEntity) {
			return false;
		}
		return super.hurt(source, amount);
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// The removal check keeps pop from running twice if the globe has already been discarded.
		if (this.level() instanceof ServerLevel level && !this.isRemoved()) {
			pop(level);
		}
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return true;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeAffected(MobEffectInstance effect) {
		// No effect can ever be applied to a globe.
		return false;
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		return false;
	}

	@Nullable
	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return null;
	}

	@Nullable
	@Override
	protected SoundEvent getDeathSound() {
		return null;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (this.ownerId != null) tag.putUUID("Owner", this.ownerId);
		if (this.markId != null) tag.putUUID("Mark", this.markId);
		// The tick count is saved so LIFE keeps counting across reloads.
		tag.putInt("Age", this.tickCount);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
		this.markId = tag.hasUUID("Mark") ? tag.getUUID("Mark") : null;
		this.tickCount = tag.getInt("Age");
	}
}
