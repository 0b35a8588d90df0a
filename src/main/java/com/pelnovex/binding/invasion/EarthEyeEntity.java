package com.pelnovex.binding.invasion;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.OldOneSounds;
import com.pelnovex.binding.oldone.Participants;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Gate's eye, set in the earth and watching. It emerges, waits sunk in the ground glancing at nearby players,
 * then rises, fixes one or two of them with a burning stare, and sinks again; in later phases it may flare instead.
 */
public class EarthEyeEntity extends ObjectiveEntity {
	/** The radius of the eye. */
	public static final float R = 2.4F;

	/** Where it starts, deep in the ground. */
	public static final float DEEP = -6.5F;
	/** Where it rests while watching. */
	public static final float SUNK = -0.9F;
	/** Where it stares from. */
	public static final float RISEN = 2.8F;

	/**
	 * 260 before scaling; the Gate's director multiplies it by the invasion's rescale factor.
	 */
	public static final float HEALTH = 18 * 10 + 80;

	/**
	 * The state values switched on by lift and serverTick; DYING and WITHDRAW are also what finish
	 * checks to run only once.
	 */
	public static final byte EMERGE = 0;
	public static final byte WATCH = 1;
	public static final byte RISE = 2;
	public static final byte STARE = 3;
	public static final byte SINK = 4;
	public static final byte FLARE = 5;
	public static final byte DYING = 6;
	public static final byte WITHDRAW = 7;

	/**
	 * Durations in ticks of the matching state, measured by stateAge.
	 */
	public static final int EMERGE_T = 110;
	public static final int RISE_T = 30;
	public static final int STARE_T = 80;
	public static final int SINK_T = 24;
	public static final int FLARE_T = 36;
	public static final int DYING_T = 100;
	public static final int WITHDRAW_T = 80;

	/**
	 * Blocks; used for both glancing and picking stare targets.
	 */
	private static final double SIGHT = 40;
	private static final int BURN_EVERY = 10;

	/** The damage of each burn, before scaling; dealt every {@link #BURN_EVERY} ticks of the stare. */
	private static final float BURN = 2;

	/**
	 * Entity ids, with -1 meaning none. They are synced so the renderer can aim the pupil.
	 */
	private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(EarthEyeEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> TARGET2 = SynchedEntityData.defineId(EarthEyeEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> WATCHED = SynchedEntityData.defineId(EarthEyeEntity.class, EntityDataSerializers.INT);

	/** How long it watches before it next rises — shorter in later phases. */
	private int watchFor = 200;

	/** When the glance next moves. */
	private long nextGlance;

	// ============================ RENDER-SIDE STATE ============================

	/** The pupil's aim, for the renderer. */
	public final float[] look = {0, 1, 0};

	/** For the renderer; {@code -1} when unset. */
	public float lookedAt = -1;

	/** The last height outside the withdrawal, which the withdrawal eases down from. */
	private float withdrawFrom = SUNK;


	public EarthEyeEntity(EntityType<? extends EarthEyeEntity> type, Level level) {
		super(type, level);
	}


	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(TARGET, -1);
		builder.define(TARGET2, -1);
		builder.define(WATCHED, -1);
	}

	// ================================ THE RISE =============================

	/**
	 * Its height above its position, by state.
	 *
	 * @param partialTick how far through the tick, for a smooth rise
	 * @return above the position, in blocks
	 */
	public float lift(float partialTick) {
		// Every branch eases from the previous state's end height, so each state's start matches
		// where the last one left off.
		float t = stateAge(partialTick);
		float h = switch (state()) {
			case EMERGE -> Mth.lerp(ease(t / EMERGE_T), DEEP, SUNK);
			case RISE -> Mth.lerp(ease(t / RISE_T), SUNK, RISEN);
			case STARE, FLARE -> RISEN + 0.08F * Mth.sin(t * 0.3F); // the held stare, with a faint bob
			case SINK -> Mth.lerp(ease(t / SINK_T), RISEN, SUNK);
			case DYING -> {
				// First it lifts a little, then sinks back into the ground.
				if (t < 40.0F) {
					float r = t / 40.0F;
					yield RISEN + 0.4F * ease(r);
				}
				// The lift above ends at RISEN + 0.4 = 3.2, so the sink starts there. The 40 + 60
				// ticks add up to DYING_T.
				yield Mth.lerp(ease((t - 40.0F) / 60.0F), 3.2F, DEEP);
			}
			case WITHDRAW -> Mth.lerp(ease(t / WITHDRAW_T), withdrawFrom, DEEP);
			default -> SUNK + 0.06F * Mth.sin(t * 0.05F); // watching: a slow bob under the ground
		};
		if (state() != WITHDRAW) withdrawFrom = h;
		return h;
	}

	/**
	 * Clamped, so past its duration a state holds its end height. Example: t = 0.5 gives 0.5, and
	 * t = 0.25 gives 0.15625.
	 */
	private static float ease(float t) {
		t = Mth.clamp(t, 0, 1);
		return t * t * (3 - 2 * t);
	}


	/**
	 * Where its middle stands, for the draw and for any ray aimed at it.
	 *
	 * @param partialTick as {@link #lift}
	 * @return the eye's middle
	 */
	public Vec3 middle(float partialTick) {
		return position().add(0, lift(partialTick), 0);
	}

	/**
	 * Whether it is risen: rising, staring or flaring.
	 *
	 * @return it is up
	 */
	public boolean up() {
		byte s = state();
		return s == RISE || s == STARE || s == FLARE;
	}

	/**
	 * The player it stares at.
	 *
	 * @return them, or {@code null}
	 */
	@Nullable
	public Entity target() {
		int id = entityData.get(TARGET);
		return id < 0 ? null : level().getEntity(id);
	}

	/**
	 * The second player it stares at, picked from phase two on.
	 *
	 * @return them, or {@code null}
	 */
	@Nullable
	public Entity secondTarget() {
		int id = entityData.get(TARGET2);
		return id < 0 ? null : level().getEntity(id);
	}

	/**
	 * Who its glance is on.
	 *
	 * @return them, or {@code null} between glances
	 */
	@Nullable
	public Entity watched() {
		int id = entityData.get(WATCHED);
		return id < 0 ? null : level().getEntity(id);
	}

	/**
	 * Where its pupil stands, just outside the eye's surface in the direction it looks.
	 *
	 * @param middle its middle, as {@link #middle} says
	 * @param at     what it looks at
	 * @return the pupil's centre
	 */
	public Vec3 pupil(Vec3 middle, Vec3 at) {
		Vec3 dir = at.subtract(middle);
		if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(0, 1, 0); // on it: straight up, never NaN
		// 2.448 is R times 1.02, a little outside the eye's surface.
		return middle.add(dir.normalize().scale(2.448F));
	}

	/**
	 * Whether the eye has a clear line from its pupil to an entity's eyes.
	 *
	 * @param entity     the entity
	 * @param middle     its middle
	 * @return a clear line
	 */
	public boolean sees(Entity entity, Vec3 middle) {
		Vec3 to = entity.getEyePosition();
		Vec3 from = pupil(middle, to);
		// Only block colliders stop the line. Fluids are ignored and entities are never tested.
		HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return hit.getType() == HitResult.Type.MISS;
	}

	// ============================== THE BEAT ===============================

	@Override
	protected void serverTick(ServerLevel level, Invasion invasion) {
		float age = stateAge(0);
		Vec3 mid = middle(0);

		switch (state()) {
			case EMERGE -> {
				if (age % 20 == 0) {
					level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 0.3, getZ(), 30, 2.0, 0.3, 2.0, 0.2);
				}
				if (age == 60) InvasionSounds.play(level, mid, "unblinking.wake", 4, 0.7f);
				// The wake sound plays at tick 60, and watching begins at 110.
				if (age >= EMERGE_T) watch(level, invasion);
			}
			case WATCH -> {
				// The glance time is zeroed in watch, so the first glance comes on the first
				// watching tick.
				if (level.getGameTime() >= nextGlance) glance(level, invasion);

				// Only rises while the invasion is open.
				if (invasion.state() == Invasion.State.OPEN && age >= watchFor) rise(level, invasion);
			}
			case RISE -> {
				if (age >= RISE_T) {
					setState(STARE);
					level.playSound(null, mid.x, mid.y, mid.z, OldOneSounds.YOG_GAZE.get(), SoundSource.HOSTILE, 3, 1.1f);
					InvasionSounds.play(level, mid, "unblinking.beam", 2.5f, 1.2f);
				}
			}
			case STARE -> {
				// Burns fall on ticks 0, 10, …, 80. The burn at 80 runs before the sink check, so
				// one stare deals nine burns: 18 damage per target before scaling.
				if ((int) age % BURN_EVERY == 0) burn(level, invasion, mid);
				if (age >= STARE_T) {
					// From phase three on, it may flare instead of sinking.
					if (invasion.phase() >= 3 && random.nextBoolean()) {
						setState(FLARE);
						InvasionSounds.play(level, mid, "unblinking.charge", 3, 1.4f);
					} else sink(level);
				}
			}
			case SINK -> {
				if (age >= SINK_T) watch(level, invasion);
			}
			case FLARE -> {
				// The flare lands 6 ticks before the sink.
				if (age == 30) flare(level, invasion, mid);
				if (age >= FLARE_T) sink(level);
			}
			case DYING -> {
				// Particles every 6 ticks. The death sound at tick 40 coincides with the top of
				// the dying lift.
				if (age % 6 == 0) {
					level.sendParticles(new DustParticleOptions(InvasionKind.GATE.light(), 2.4F), mid.x, mid.y, mid.z, 20, R * 0.6, R * 0.6, R * 0.6, 0.05);
					level.sendParticles(ParticleTypes.REVERSE_PORTAL, mid.x, mid.y, mid.z, 30, R * 0.5, R * 0.5, R * 0.5, 0.4);
				}
				if (age == 40) InvasionSounds.play(level, mid, "unblinking.death", 5, 0.8f);
				if (age >= DYING_T) {
					level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 0.5, getZ(), 160, 2.5, 0.5, 2.5, 0.6);
					discard();
				}
			}
			case WITHDRAW -> {
				// Removed once it has sunk back to DEEP.
				if (age >= WITHDRAW_T) discard();
			}
		}
	}

	/*
	 * Back to watching: targets cleared, and the next wait picked by phase.
	 */
	private void watch(ServerLevel level, Invasion invasion) {
		setState(WATCH);
		entityData.set(TARGET, -1);
		entityData.set(TARGET2, -1);

		// Shorter waits in later phases.
		int phase = invasion.phase();
		// Waits are 170–249 ticks in phase one, 130–209 in phase two and 90–149 from phase three
		// (nextInt is exclusive).
		int from = phase >= 3 ? 90 : phase == 2 ? 130 : 170;
		int spread = phase >= 3 ? 60 : 80;
		watchFor = from + random.nextInt(spread);
		nextGlance = 0;
	}

	/*
	 * Moves the glance to a random eligible player nearby, or to nobody.
	 */
	private void glance(ServerLevel level, Invasion invasion) {
		List<ServerPlayer> near = invasion.within(level, SIGHT);
		near.removeIf(p -> !Participants.eligible(p));

		// Mostly someone, one time in four nobody.
		entityData.set(WATCHED, near.isEmpty() || random.nextInt(4) == 0 ? -1
			: near.get(random.nextInt(near.size())).getId());

		// The next glance comes 50 to 109 ticks later.
		nextGlance = level.getGameTime() + 50 + random.nextInt(60);

		// One glance in three makes a sound.
		if (random.nextInt(3) == 0) InvasionSounds.play(level, middle(0), "unblinking.ambient", 1.6f, 0.7f + random.nextFloat() * 0.2f);
	}

	/*
	 * The rise: picks its targets among eligible players within sight, preferring those it can see from its risen
	 * height.
	 */
	private void rise(ServerLevel level, Invasion invasion) {
		List<ServerPlayer> pool = new ArrayList<>(invasion.within(level, SIGHT));
		pool.removeIf(p -> !Participants.eligible(p));
		if (pool.isEmpty()) {
			watchFor += 60; // nobody near: wait another three seconds before trying again
			return;
		}

		// Sight is tested from the risen height, since the stare comes from there and not from
		// under the ground.
		Vec3 up = position().add(0, RISEN, 0);
		List<ServerPlayer> seen = new ArrayList<>(pool);
		seen.removeIf(p -> !sees(p, up));
		// If it can see nobody, any eligible player may be picked. Burn still skips those behind
		// walls.
		List<ServerPlayer> from = seen.isEmpty() ? pool : seen;

		ServerPlayer first = from.get(random.nextInt(from.size()));
		entityData.set(TARGET, first.getId());
		entityData.set(TARGET2, -1);

		// Both lists are local copies, so removing the first here leaves the invasion's list alone
		// and keeps the second target different from the first.
		if (invasion.phase() >= 2 && from.size() > 1) {
			from.remove(first);
			entityData.set(TARGET2, from.get(random.nextInt(from.size())).getId());
		}

		setState(RISE);

		Vec3 mid = middle(0);
		level.playSound(null, mid.x, mid.y, mid.z, OldOneSounds.YOG_GAZE_CHARGE.get(), SoundSource.HOSTILE, 3, 1);
		InvasionSounds.play(level, mid, "gate.rise", 2, 1.3f);
		level.sendParticles(new DustParticleOptions(InvasionKind.GATE.light(), 2), getX(), getY() + 0.3, getZ(), 40, R, 0.3, R, 0.05);

		// Tell the targets they are stared at.
		tellStared(first);
		// Read back through the synced id, so this is null when no second target was set.
		if (secondTarget() instanceof ServerPlayer second) tellStared(second);
	}

	private static void tellStared(ServerPlayer player) {
		player.displayClientMessage(InvasionKind.GATE.say("stare"), true);
	}

	/*
	 * The stare: burns each target that is eligible, in range and in clear sight.
	 */
	private void burn(ServerLevel level, Invasion invasion, Vec3 mid) {
		float damage = BURN * OldOneDamage.scale(level);
		// Either slot may be null; the instanceof check skips it.
		for (Entity e : new Entity[]{target(), secondTarget()}) {
			if (!(e instanceof ServerPlayer player) || !Participants.eligible(player)) continue;
			// 2400 is about 49 blocks squared, past SIGHT, so a target who moves off up to that
			// distance is still burned.
			if (player.position().distanceToSqr(mid) > 2400.0) continue;

			// A wall stops the beam.
			if (!sees(player, mid)) continue;

			// Counted as a hit only when the damage actually landed.
			if (player.hurt(OldOneDamage.source(level, InvasionDamage.STARE, this), damage)) invasion.hitPlayer(player);

			Vec3 at = player.getEyePosition();
			level.sendParticles(new DustParticleOptions(InvasionKind.GATE.light(), 1.2F), at.x, at.y - 0.4, at.z, 6, 0.3, 0.4, 0.3, 0);
		}
	}

	/*
	 * The flare: blinds eligible players nearby who face the eye and have a clear line to it.
	 */
	private void flare(ServerLevel level, Invasion invasion, Vec3 mid) {
		InvasionSounds.play(level, mid, "unblinking.flare", 4, 1);
		level.sendParticles(ParticleTypes.FLASH, mid.x, mid.y, mid.z, 1, 0, 0, 0, 0);

		for (ServerPlayer player : invasion.within(level, 32)) {
			if (!Participants.eligible(player)) continue;

			Vec3 to = mid.subtract(player.getEyePosition()).normalize();
			// A dot product under 0.75 means more than about 41 degrees off their view.
			if (player.getViewVector(1).dot(to) < 0.75) continue; // not looking at it
			if (!sees(player, mid)) continue;

			// Three seconds of blindness and four of darkness.
			player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0), this);
			player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), this);
			invasion.hitPlayer(player);
		}
	}

	private void sink(ServerLevel level) {
		setState(SINK);
		entityData.set(TARGET, -1);
		entityData.set(TARGET2, -1);
		Vec3 mid = middle(0);
		InvasionSounds.play(level, mid, "unblinking.blink", 2, 0.6f);
	}

	@Override
	protected boolean open() {
		return up(); // it can only be struck while risen
	}

	@Override
	protected String closedWhy() {
		return "invasion.binding.gate.sunk";
	}

	@Override
	protected void struck(ServerLevel level, Invasion invasion, float taken, Player attacker) {
		Vec3 mid = middle(0);
		level.playSound(null, mid.x, mid.y, mid.z, OldOneSounds.YOG_HURT.get(), SoundSource.HOSTILE, 2.5f, 0.9f + random.nextFloat() * 0.2f);
		// A burst of the eye's light in front of the attacker.
		Vec3 at = attacker.getEyePosition().add(attacker.getLookAngle().scale(1.5));
		level.sendParticles(new DustParticleOptions(InvasionKind.GATE.light(), 1.4F), at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.02);
	}

	@Override
	protected void deflected(ServerLevel level, ServerPlayer player) {
		InvasionSounds.play(level, middle(0), "oldone.gatekeeper.globe_pop", 0.8f, 0.6f);
	}

	@Override
	protected void destroyed(ServerLevel level, Invasion invasion) {
		setState(DYING);
		entityData.set(TARGET, -1);
		entityData.set(TARGET2, -1);
		Vec3 mid = middle(0);
		level.playSound(null, mid.x, mid.y, mid.z, OldOneSounds.YOG_CLOSE.get(), SoundSource.HOSTILE, 5, 1.2f);
	}

	@Override
	public void finish(ServerLevel level, boolean dealt) {
		// Also keeps a destroyed eye dying instead of withdrawing.
		if (state() == DYING || state() == WITHDRAW) return; // once
		entityData.set(TARGET, -1);
		entityData.set(TARGET2, -1);
		if (dealt) {
			setState(DYING);
		} else {
			setState(WITHDRAW);
			InvasionSounds.play(level, middle(0), "oldone.gatekeeper.withdraw", 4, 1);
		}
	}

	/**
	 * Spawns the eye at the invasion's middle, emerging.
	 *
	 * @param level    the server
	 * @param invasion the moment
	 * @param health   its health
	 * @return the eye
	 */
	public static EarthEyeEntity emerge(ServerLevel level, Invasion invasion, float health) {
		EarthEyeEntity eye = new EarthEyeEntity(InvasionEntities.EARTH_EYE.get(), level);
		Vec3 c = invasion.middle();
		// Placed at the middle. The drawn height comes from lift, so it starts DEEP below this
		// point.
		eye.moveTo(c.x, c.y, c.z, 0, 0);
		eye.prepare(invasion.id(), health);
		eye.setState(EMERGE);
		level.addFreshEntity(eye);
		return eye;
	}

	// ============================== THE GROUND =============================

	@Override
	protected void clientTick() {
		// Sparse portal particles rising from a ring around it.
		RandomSource r = random;
		// Client side only, one tick in three, on a ring 1.5 to 4 blocks out.
		if (r.nextInt(3) == 0) {
			double a = r.nextDouble() * Math.PI * 2;
			double d = 1.5 + r.nextDouble() * 2.5;
			level().addParticle(ParticleTypes.REVERSE_PORTAL,
				getX() + Math.cos(a) * d, getY() + 0.2, getZ() + Math.sin(a) * d,
				0, 0.06, 0);
		}
	}

	// ================================ SAVE =================================

	@Override
	protected void readMore(CompoundTag tag) {
		// 200 matches the field's starting value when the key is absent.
		watchFor = tag.contains("WatchFor") ? tag.getInt("WatchFor") : 200;
	}

	@Override
	protected void saveMore(CompoundTag tag) {
		tag.putInt("WatchFor", watchFor);
	}
}
