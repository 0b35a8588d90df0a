/*
 * A gravity-free entity with no physics that stands for one of the Mother's cords. Its index, cut
 * flag, health and last-hit game time are synced entity data, so clients can read them. The server
 * finds the Mother by a saved uuid, and the client searches nearby for her. tie spawns the cord.
 * tick discards it once the Mother has been missing too long. hurt takes player damage only while
 * she is in mode 2 and cordsGive holds. sever marks the cord cut, zeroes its health and calls
 * snapCord on the Mother with the cord's index.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.flesh.FleshSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One of the cords tied to the Mother. It holds only its own state — which
 * cord it is, whether it's cut, how much health it has left — and finds its
 * Mother by uuid.
 *
 * Only players can damage it, and only while the Mother is in mode 2 and her
 * cords give. At zero health it is severed and the Mother is told.
 */
public class MotherCordEntity extends Entity {
	/** Health of a whole cord. */
	public static final float HEALTH = 60f;

	/**
	 * Synced so clients can read the cord through index(), isCut(), health() and struckAge().
	 */
	private static final EntityDataAccessor<Integer> DATA_INDEX =
			SynchedEntityData.defineId(MotherCordEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_CUT =
			SynchedEntityData.defineId(MotherCordEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Starts at HEALTH, and hurt never stores a value below 0.
	 */
	private static final EntityDataAccessor<Float> DATA_HEALTH =
			SynchedEntityData.defineId(MotherCordEntity.class, EntityDataSerializers.FLOAT);
	/** Game-time of the last blow. */
	private static final EntityDataAccessor<Long> DATA_STRUCK_AT =
			SynchedEntityData.defineId(MotherCordEntity.class, EntityDataSerializers.LONG);

	/**
	 * Only the uuid is saved. The reference below is a cache that mother() refills.
	 */
	@Nullable private UUID motherId;
	@Nullable private MotherEntity mother;
	/** Ticks with no Mother to be found. */
	private int lost;

	public MotherCordEntity(EntityType<? extends MotherCordEntity> type, Level level) {
		super(type, level);
		// With no physics and no gravity, the cord stays where tie placed it.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/** Spawn cord {@code index} of the Mother, tied at {@code anchor}. */
	static MotherCordEntity tie(ServerLevel level, MotherEntity mother, int index, Vec3 anchor) {
		MotherCordEntity cord = new MotherCordEntity(MotherEntities.MOTHER_CORD.get(), level);
		// The index and the Mother are set before the cord is added to the level.
		cord.entityData.set(DATA_INDEX, index);
		cord.motherId = mother.getUUID();
		cord.mother = mother;
		// The anchor is the cord's middle. The base sits half the box height lower, which is 0.65
		// for the 1.3-tall type, and middle() reverses this.
		cord.moveTo(anchor.x, anchor.y - cord.getBbHeight() * 0.5, anchor.z, 0f, 0f);
		level.addFreshEntity(cord);
		return cord;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_INDEX, 0);
		builder.define(DATA_CUT, false);
		builder.define(DATA_HEALTH, HEALTH);
		// Starting at -100 makes struckAge large on spawn: at game time 0 it gives 0 + 100 - 1 =
		// 99, so no fresh hit shows.
		builder.define(DATA_STRUCK_AT, (long) -100);
	}

	public int index() {
		return entityData.get(DATA_INDEX);
	}

	public boolean isCut() {
		return entityData.get(DATA_CUT);
	}

	public float health() {
		return entityData.get(DATA_HEALTH);
	}

	public float struckAge(float partialTick) {
		// Ticks since the last blow, smoothed by partialTick: for a hit at T, read at T+1 with
		// partialTick 0.5, this gives 0.5.
		return level().getGameTime() - entityData.get(DATA_STRUCK_AT) - 1 + partialTick;
	}

	/** The Mother this cord belongs to, or null if she can't be found. */
	@Nullable
	public MotherEntity mother() {
		// The cached Mother is reused until she is removed.
		if (mother != null && !mother.isRemoved()) {
			return mother;
		}
		mother = null;
		// The server looks her up by uuid; without a uuid nothing is found.
		if (level() instanceof ServerLevel level && motherId != null) {
			if (level.getEntity(motherId) instanceof MotherEntity entity) {
				mother = entity;
			}
		}
		else if (level().isClientSide) {
			// The uuid isn't synced, so the client takes a Mother within 48 blocks. If there are
			// several, the last one in the list wins.
			for (MotherEntity nearby : level().getEntitiesOfClass(MotherEntity.class,
					getBoundingBox().inflate(48.0))) {
				mother = nearby;
			}
		}
		return mother;
	}

	@Override
	public void tick() {
		super.tick();

		// Everything below runs only on the server.
		if (!(level() instanceof ServerLevel level)) {
			return;
		}

		MotherEntity mother = mother();
		if (mother == null) {
			// lost counts ticks in a row without a Mother. The cord is discarded on the 201st, and
			// the count resets as soon as she is found.
			if (++lost > 200) {
				discard();
			}
			return;
		}
		lost = 0;

		/* A cut cord bleeds. */
		if (isCut() && tickCount % 7 == 0) {
			level.sendParticles(ModParticles.BLOOD_DRIP.get(),
					getX() + (random.nextDouble() - 0.5) * 0.8, getY() + 0.1,
					getZ() + (random.nextDouble() - 0.5) * 0.8, 1, 0.0, 0.0, 0.0, 0.0);
		}

		// An uncut cord creaks on about one beat in five.
		if (!isCut() && mother.beatNow() && random.nextInt(5) == 0) {
			level.playSound(null, getX(), getY(), getZ(), MotherSounds.CORD_CREAK.get(),
					SoundSource.HOSTILE, 1.4f, 0.85f + random.nextFloat() * 0.3f);
		}
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (level().isClientSide || isCut() || isInvulnerableTo(source)) {
			return false;
		}

		Entity by = source.getEntity();
		// Sources with no entity, or with a non-player entity, do nothing.
		if (!(by instanceof Player)) {
			return false;
		}

		MotherEntity mother = mother();
		// Outside mode 2 a hit is refused silently. In mode 2, when the cords don't give, it plays
		// a dull flesh hit and is still refused.
		if (mother == null || mother.mode() != 2) {
			return false;
		}
		if (!mother.cordsGive()) {
			level().playSound(null, getX(), getY() + 0.6, getZ(), FleshSounds.FLESH_HIT.get(),
					SoundSource.HOSTILE, 1.2f, 0.5f);
			return false;
		}

		// The stored health is clamped at 0, but the unclamped value decides severing: 10 health
		// hit for 15 stores 0, and -5 triggers sever.
		float health = health() - amount;
		entityData.set(DATA_HEALTH, Math.max(0f, health));
		entityData.set(DATA_STRUCK_AT, level().getGameTime());

		if (level() instanceof ServerLevel level) {
			level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.6, getZ(),
					8, 0.4, 0.3, 0.4, 0.15);
			level.playSound(null, getX(), getY(), getZ(), MotherSounds.CORD_CREAK.get(),
					SoundSource.HOSTILE, 1.6f, 0.6f + random.nextFloat() * 0.2f);
		}

		if (health <= 0f) {
			// A Player that isn't a ServerPlayer severs with a null cutter.
			sever(by instanceof ServerPlayer player ? player : null);
		}
		return true;
	}

	/** Cut this cord for good and tell the Mother. */
	public void sever(@Nullable ServerPlayer by) {
		MotherEntity mother = mother();
		// A no-op on a cut cord or while the cords don't give. With no Mother found, the cord is
		// still cut but nobody is told.
		if (isCut() || (mother != null && !mother.cordsGive())) {
			return;
		}
		entityData.set(DATA_CUT, true);
		entityData.set(DATA_HEALTH, 0f);

		if (level() instanceof ServerLevel level) {
			level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.6, getZ(),
					40, 0.5, 0.5, 0.5, 0.4);
			level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.6, getZ(),
					1, 0.0, 0.0, 0.0, 0.0);
		}

		if (mother != null) {
			mother.snapCord(index(), by);
		}
	}

	/** Direction towards the Mother's centre, flattened vertically. */
	public Vec3 facing() {
		MotherEntity mother = mother();
		// Without a Mother the direction falls back to +x. The vertical part is scaled by 0.35
		// before normalising, so (3, 4, 0) becomes (3, 1.4, 0).
		Vec3 to = mother != null
				? Vec3.atCenterOf(mother.centreBlock()).subtract(position())
				: new Vec3(1.0, 0.0, 0.0);
		to = new Vec3(to.x, to.y * 0.35, to.z);
		// A near-zero vector (length squared below 1e-4) can't be normalised, so it also falls
		// back to +x.
		return to.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : to.normalize();
	}

	/** The middle of the cord's bounding box. */
	public Vec3 middle() {
		return position().add(0.0, getBbHeight() * 0.5, 0.0);
	}

	@Override
	public boolean isPickable() {
		// A cut cord can no longer be picked or attacked.
		return !isCut();
	}

	@Override
	public boolean isAttackable() {
		return !isCut();
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Nullable
	public ItemStack getPickResult() {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The range is 128 blocks times the view scale, squared to match the squared distance
		// passed in.
		double range = 128.0 * getViewScale();
		return distance < range * range;
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		// The index is clamped to 0..5. A missing Health tag gives full health, and a missing
		// Mother tag leaves the uuid null.
		entityData.set(DATA_INDEX, Mth.clamp(tag.getInt("Index"), 0, 5));
		entityData.set(DATA_CUT, tag.getBoolean("Cut"));
		entityData.set(DATA_HEALTH, tag.contains("Health") ? tag.getFloat("Health") : HEALTH);
		motherId = tag.hasUUID("Mother") ? tag.getUUID("Mother") : null;
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.putInt("Index", index());
		tag.putBoolean("Cut", isCut());
		tag.putFloat("Health", health());
		// The uuid is written only when it is known.
		if (motherId != null) {
			tag.putUUID("Mother", motherId);
		}
	}
}
