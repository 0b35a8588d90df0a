package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.endoftimes.VoidCurrentBlock;
import com.pelnovex.binding.endoftimes.kin.client.VoidkinClient;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Voidkite: a flying void-kin that glides between stations around its target,
 * then hovers, shows a tell and inhales, pulling nearby entities toward its
 * mouth. Anything that reaches the mouth gets bitten.
 *
 * Hits taken during the tell or the inhale deal double damage, and a heavy
 * enough hit chokes the kite, interrupting the breath. It has no melee attack
 * of its own besides the bite.
 */
public class VoidkiteEntity extends Monster {
	public static final byte NONE = 0;
	public static final byte TELL = 1;
	public static final byte INHALE = 2;
	public static final byte SNAP = 3;
	public static final byte RECOVER = 4;
	public static final byte CHOKE = 5;

	public static final int TELL_TICKS = 30;
	public static final int INHALE_TICKS = 40;
	public static final int SNAP_TICKS = 8;
	public static final int RECOVER_TICKS = 20;
	public static final int CHOKE_TICKS = 16;

	public static final double PULL_RANGE = 12.0;
	public static final double BITE_RANGE = 2.3;
	public static final double PULL = 0.065;
	public static final double PULL_MAX = 0.45;
	public static final float BITE_DAMAGE = 5.0f;
	/** Damage (after doubling) that chokes the kite during the tell or inhale. */
	public static final float CHOKE_AT = 3.0f;

	private static final EntityDataAccessor<Byte> ACTION =
			SynchedEntityData.defineId(VoidkiteEntity.class, EntityDataSerializers.BYTE);

	private int actionTicks;
	/**
	 * A new kite waits 50 ticks before its first tell.
	 */
	private int inhaleCooldown = 50;
	private int biteCooldown;
	private int stationIn;
	/**
	 * 0 to 359, the wander phase offset.
	 */
	private int idleAngleSeed;
	// Consecutive inhales that ended without a bite; each one brings the
	// chosen station closer to the target.
	private int failed;
	@Nullable
	private Vec3 station;
	@Nullable
	private Vec3 home;
	// Tick at which the current synced action began, as seen locally; used
	// for animation timing via actionTime.
	private int actionStart;
	// Client-side animation: bank follows turning, tilt follows vertical motion.
	public float bank;
	public float bankO;
	public float tilt;
	public float tiltO;
	// Wing beat, 0..1. Rises while climbing, settles while gliding down or
	// during the tell and inhale; drives the flap sound.
	private float beat;
	private float beatO;

	public VoidkiteEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.xpReward = 8;
		this.setNoGravity(true);
		this.idleAngleSeed = this.random.nextInt(360);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 16.0)
				.add(Attributes.ATTACK_DAMAGE, 5.0)
				.add(Attributes.FOLLOW_RANGE, 32.0)
				.add(Attributes.MOVEMENT_SPEED, 0.3)
				.add(Attributes.FLYING_SPEED, 0.5);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, NONE);
	}

	@Override
	protected void registerGoals() {
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	public byte action() {
		return this.entityData.get(ACTION);
	}

	/** Continuous local animation time since the current synced action began. */
	public float actionTime(float partialTick) {
		return this.tickCount - this.actionStart + partialTick;
	}

	/** Interpolated wing beat for rendering; only updated on the client. */
	public float beat(float partialTick) {
		return Mth.lerp(partialTick, this.beatO, this.beat);
	}

	private void begin(byte action) {
		this.entityData.set(ACTION, action);
		this.actionTicks = 0;
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (ACTION.equals(key)) {
			// Restart the local animation clock on every action change.
			this.actionStart = this.tickCount;
		}
	}

	/** Mouth position: mid-body height, a little ahead along the yaw. */
	public Vec3 mouth() {
		Vec3 look = Vec3.directionFromRotation(0.0f, this.getYRot());
		return this.position().add(0.0, this.getBbHeight() * 0.5, 0.0).add(look.scale(1.1));
	}

	/** Whether the inhale pulls `e`: not kin, not creative or sneaking on the ground, in range, not in a current, in sight. */
	public boolean pulls(LivingEntity e) {
		// Kin, spectators and the dead are never pulled; crouching on the ground resists.
		if (e == this || !e.isAlive() || Voidkin.kin(e) || e.isSpectator()) {
			return false;
		}
		if (e instanceof Player player && player.isCreative()) {
			return false;
		}
		if (e.isShiftKeyDown() && e.onGround()) {
			return false;
		}
		if (e.distanceToSqr(this) > PULL_RANGE * PULL_RANGE) {
			return false;
		}
		// Entities carried by a void current are not pulled.
		return !inCurrent(e) && hasLineOfSight(e);
	}

	/**
	 * One tick of the pull: accelerate `v` toward `to`, with the resulting
	 * speed capped at PULL_MAX.
	 */
	public static Vec3 pull(Vec3 v, Vec3 to) {
		// A near-zero offset cannot be normalized, so the velocity is left unchanged.
		if (to.lengthSqr() < 1.0e-4) {
			return v;
		}
		// Pulled steadily one way from rest, speed grows 0.065 per tick and meets the 0.45 cap on
		// the seventh tick (7 × 0.065 = 0.455).
		Vec3 next = v.add(to.normalize().scale(PULL));
		double speed = next.length();
		return speed > PULL_MAX ? next.scale(PULL_MAX / speed) : next;
	}

	/** Whether `e` overlaps a void-current block that carries it. */
	private static boolean inCurrent(Entity e) {
		AABB box = e.getBoundingBox();
		for (BlockPos pos : BlockPos.betweenClosed(
				BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			// A current block counts only when carries also accepts the entity.
			if (e.level().getBlockState(pos).getBlock() instanceof VoidCurrentBlock
					&& VoidCurrentBlock.carries(e.level(), e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		// The client runs only animation and the local pull; AI and fading stay on the server.
		if (this.level().isClientSide) {
			clientTick();
			return;
		}
		if (!this.isAlive()) {
			return;
		}
		// Every two seconds, fade away if a gate is near.
		if (this.tickCount % 40 == 0 && Voidkin.gateNear(this.level(), this.position())) {
			Voidkin.fade(this);
		}
	}

	/** Client-only: bank and tilt smoothing, wing beat and flap sound, and the local pull while inhaling. */
	private void clientTick() {
		// Previous values are stored first so render interpolation spans exactly one tick.
		this.bankO = this.bank;
		this.tiltO = this.tilt;
		this.beatO = this.beat;

		float turn = Mth.wrapDegrees(this.getYRot() - this.yRotO);
		// Bank saturates at ±40° once the yaw turns 10° in a tick.
		this.bank = Mth.lerp(0.2f, this.bank, Mth.clamp(-turn * 4.0f, -40.0f, 40.0f));
		double vy = this.getY() - this.yo;
		// Tilt saturates at ±28° at about 0.233 blocks per tick of vertical motion.
		this.tilt = Mth.lerp(0.15f, this.tilt, (float) Mth.clamp(vy * 120.0, -28.0, 28.0));

		// The beat follows climbing speed and stops during the tell and inhale.
		byte action = action();
		float want = (action == TELL || action == INHALE)
				? 0.0f : (float) Mth.clamp(vy * 9.0 + 0.1, 0.0, 1.0);
		this.beat = Mth.lerp(0.1f, this.beat, want);
		// The beat passes 0.55 only while climbing at roughly 0.05 blocks per tick or more; flaps
		// then sound every 14 ticks.
		if (this.beat > 0.55f && this.tickCount % 14 == 0) {
			this.level().playLocalSound(this.getX(), this.getY(), this.getZ(),
					VoidkinSounds.VOIDKITE_FLAP.get(), SoundSource.HOSTILE,
					0.5f, 0.9f + this.random.nextFloat() * 0.2f, false);
		}

		if (action == INHALE) {
			VoidkinClient.pullLocal(this);
		}
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		ServerLevel level = (ServerLevel) this.level();
		// Home is fixed on the first server step, before wander can read it.
		if (this.home == null) {
			this.home = this.position();
		}
		if (this.inhaleCooldown > 0) {
			this.inhaleCooldown--;
		}
		if (this.biteCooldown > 0) {
			this.biteCooldown--;
		}
		LivingEntity target = this.getTarget();
		// Ignore targets that are no longer valid prey.
		if (target != null && !Voidkin.prey(target, this)) {
			target = null;
		}

		byte action = action();
		if (action != NONE) {
			// Counted before the switch, so the first tick of an action sees 1; TELL lasts 30
			// steps, INHALE at most 40.
			this.actionTicks++;
		}

		switch (action) {
			case NONE -> {
				if (target == null) {
					wander();
				} else {
					glide(target);
					face(target.getEyePosition(), 10.0f);
					// A bite from idle waits for biteCooldown; the one from INHALE does not.
					if (this.biteCooldown <= 0 && prey(BITE_RANGE) != null) {
						begin(SNAP);
					} else {
						// Start the tell only in range, in sight, and close
						// to the current station.
						double d = this.distanceTo(target);
						// d must lie between 3 and 11 blocks, and 6.25 is 2.5 blocks squared from
						// mid-body to the station; a null station skips that check.
						if (this.inhaleCooldown <= 0 && d >= 3.0 && d <= PULL_RANGE - 1.0
								&& this.hasLineOfSight(target)
								&& (this.station == null
										|| this.station.distanceToSqr(this.position().add(0.0, this.getBbHeight() * 0.5, 0.0)) < 6.25)) {
							begin(TELL);
							this.playSound(VoidkinSounds.VOIDKITE_INHALE.get(), 2.0f, 0.95f + this.random.nextFloat() * 0.1f);
						}
					}
				}
			}
			case TELL -> {
				hover();
				if (target != null) {
					face(target.getEyePosition(), 14.0f);
				}
				motes(level, target, 2);
				if (this.actionTicks >= TELL_TICKS) {
					begin(INHALE);
				}
			}
			case INHALE -> {
				hover();
				// Turn slowly toward the target while inhaling.
				if (target != null) {
					face(target.getEyePosition(), 6.0f);
				}
				motes(level, target, 3);
				breatheIn(level);
				if (prey(BITE_RANGE) != null) {
					begin(SNAP);
				} else if (this.actionTicks >= INHALE_TICKS) {
					// Capped at 3 so stations stop moving closer.
					this.failed = Math.min(this.failed + 1, 3);
					begin(RECOVER);
				}
			}
			case SNAP -> {
				hover();
				// begin sets actionTicks to 0 and the next step increments it first, so the bite
				// lands once, on the tick after SNAP starts.
				if (this.actionTicks == 1) {
					bite(level);
				}
				if (this.actionTicks >= SNAP_TICKS) {
					begin(RECOVER);
				}
			}
			case RECOVER -> {
				Vec3 v = this.getDeltaMovement();
				Vec3 away = target == null ? Vec3.ZERO
						: this.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
				// A target straight above or below gives no horizontal direction, so there is no
				// push away.
				away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize().scale(0.05);
				// Damps 15% per tick, backs off 0.05 horizontally from the target and drifts up
				// 0.012.
				this.setDeltaMovement(v.scale(0.85).add(away).add(0.0, 0.012, 0.0));
				if (this.actionTicks >= RECOVER_TICKS) {
					begin(NONE);
					// Randomized recharge before the next inhale.
					this.inhaleCooldown = 70 + this.random.nextInt(50);
					// Keep at least a short delay before the next bite.
					this.biteCooldown = Math.max(this.biteCooldown, 20);
					this.stationIn = 0;
				}
			}
			case CHOKE -> {
				// Damps 20% per tick and sinks 0.02, with a sideways shake of up to ±0.025.
				this.setDeltaMovement(this.getDeltaMovement().scale(0.8)
						.add((this.random.nextDouble() - 0.5) * 0.05, -0.02, (this.random.nextDouble() - 0.5) * 0.05));
				if (this.actionTicks >= CHOKE_TICKS) {
					begin(NONE);
					this.inhaleCooldown = 60 + this.random.nextInt(30);
					this.stationIn = 0;
				}
			}
			default -> begin(NONE);
		}
	}

	private void wander() {
		// Advances 0.012 rad per tick, one lap about every 524 ticks; the seed shifts the phase so
		// kites do not circle in step.
		float a = (this.tickCount + this.idleAngleSeed * 20) * 0.012f;
		// A circle of radius 7 around home, bobbing ±1.5 at 2.3 times the lap rate.
		Vec3 want = this.home.add(Mth.cos(a) * 7.0, Mth.sin(a * 2.3f) * 1.5, Mth.sin(a) * 7.0);
		steer(want, 0.14);
		Vec3 v = this.getDeltaMovement();
		if (v.horizontalDistanceSqr() > 1.0e-4) {
			face(this.position().add(v.x, 0.0, v.z), 6.0f);
		}
	}

	private void glide(LivingEntity target) {
		// The decrement runs first, so a stationIn of 0, as set by RECOVER and CHOKE, forces a
		// fresh pick; a null pick keeps the old station.
		if (--this.stationIn <= 0 || this.station == null) {
			Vec3 next = chooseStation(target);
			if (next != null) {
				this.station = next;
			}
			// Re-pick the station every 30 to 54 ticks.
			this.stationIn = 30 + this.random.nextInt(25);
		}
		if (this.station != null) {
			steer(this.station, 0.36);
		}
	}

	private void hover() {
		Vec3 v = this.getDeltaMovement();
		// Damps drift by 20% per tick and adds a slight bob with a period of about 31 ticks.
		this.setDeltaMovement(v.x * 0.8, v.y * 0.8 + Mth.sin(this.tickCount * 0.2f) * 0.004, v.z * 0.8);
	}

	/** Proportional steer toward `to`, capped at `max`; climbs when blocked horizontally. */
	private void steer(Vec3 to, double max) {
		Vec3 d = to.subtract(this.position().add(0.0, this.getBbHeight() * 0.5, 0.0));
		double len = d.length();
		// Wanted speed is 12% of the distance, capped at max: 2 blocks away gives 0.24, and beyond
		// 3 blocks the 0.36 cap of glide applies.
		Vec3 want = len < 1.0e-3 ? Vec3.ZERO : d.scale(Math.min(max, len * 0.12) / len);
		Vec3 v = this.getDeltaMovement();
		// Velocity closes 12% of the gap to the wanted velocity each tick, which smooths turns.
		Vec3 next = v.add(want.subtract(v).scale(0.12));
		if (this.horizontalCollision) {
			next = next.add(0.0, 0.08, 0.0);
		}
		this.setDeltaMovement(next);
	}

	/** Turns the body toward a point, at most `maxTurn` degrees per call. */
	private void face(Vec3 at, float maxTurn) {
		double dx = at.x - this.getX();
		double dz = at.z - this.getZ();
		if (dx * dx + dz * dz < 1.0e-4) {
			return;
		}
		// 57.2957763671875 is degrees per radian as a float; 90 is subtracted because yaw 0 faces
		// +Z.
		float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
		this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, maxTurn));
		this.yBodyRot = this.getYRot();
		this.yHeadRot = this.getYRot();
	}

	/**
	 * Horizontal direction from the target toward the nearest drop-off, i.e.
	 * the closest column (among 12 directions, up to 10 blocks out) with no
	 * ground within 7 blocks below; null if none is found.
	 */
	@Nullable
	private Vec3 edgeWay(LivingEntity target) {
		Vec3 best = null;
		int bestStep = Integer.MAX_VALUE;
		BlockPos feet = target.blockPosition();
		// Twelve rays 30° apart; step < bestStep ends a ray once it can no longer beat the nearest
		// edge, and on a tie the earlier direction keeps it.
		for (int k = 0; k < 12; k++) {
			double a = k * Math.PI / 6.0;
			double ux = Math.cos(a);
			double uz = Math.sin(a);
			// Walk outward from the target; the first column without ground
			// beneath it ends this direction, and the nearest such edge wins.
			for (int step = 1; step <= 10 && step < bestStep; step++) {
				// Probes the block one above the target's feet at each step.
				BlockPos p = BlockPos.containing(feet.getX() + 0.5 + ux * step,
						feet.getY() + 1, feet.getZ() + 0.5 + uz * step);
				if (!Voidkin.groundBelow(this.level(), p, 7)) {
					bestStep = step;
					best = new Vec3(ux, 0.0, uz);
					break;
				}
			}
		}
		return best;
	}

	@Nullable
	private Vec3 chooseStation(LivingEntity target) {
		// failed is capped at 3, so dist runs 7.0, 5.8, 4.6, then stops at the 3.5 floor.
		Vec3 eye = target.getEyePosition();
		// Each failed inhale brings the station closer, down to 3.5 blocks.
		double dist = Math.max(3.5, 7.0 - this.failed * 1.2);
		// Prefer the direction toward the nearest edge; otherwise stay on the
		// side the kite is already on.
		Vec3 base = edgeWay(target);
		if (base == null) {
			Vec3 off = this.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
			base = off.lengthSqr() < 0.01
					? Vec3.directionFromRotation(0.0f, this.random.nextFloat() * 360.0f)
					: off.normalize();
		}
		for (int k = 0; k < 10; k++) {
			// The first five tries stay close to the base direction; later
			// tries spread wider.
			double jitter = (this.random.nextDouble() - 0.5) * (k < 5 ? 1.0 : 2.6);
			// Rotates base about the vertical axis: early tries spread ±0.5 rad (about ±29°),
			// later ones ±1.3 rad (about ±74°).
			double c = Math.cos(jitter);
			double s = Math.sin(jitter);
			Vec3 dir = new Vec3(base.x * c - base.z * s, 0.0, base.x * s + base.z * c);
			// Height between slightly below and somewhat above the target's eyes.
			Vec3 at = new Vec3(eye.x + dir.x * dist, eye.y - 0.4 + this.random.nextDouble() * 2.2, eye.z + dir.z * dist);
			// The probe is the kite's own box centred on the station, padded 0.6 sideways and 0.4
			// vertically; the clip from the target's eye must reach the station unblocked.
			AABB box = this.getType().getDimensions().makeBoundingBox(at.subtract(0.0, this.getBbHeight() * 0.5, 0.0)).inflate(0.6, 0.4, 0.6);
			if (this.level().noCollision(this, box) && !currentIn(box)
					&& this.level().clip(new ClipContext(eye, at, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS) {
				return at;
			}
		}
		return null;
	}

	/** Whether a void-current block sits anywhere in `box`: the kite holds outside it. */
	private boolean currentIn(AABB box) {
		for (BlockPos pos : BlockPos.betweenClosed(
				BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			if (this.level().getBlockState(pos).getBlock() instanceof VoidCurrentBlock) {
				return true;
			}
		}
		return false;
	}

	/** Reverse-portal particles drawn into the mouth; the first one starts near the target if there is one. */
	private void motes(ServerLevel level, @Nullable LivingEntity target, int count) {
		Vec3 m = mouth();
		for (int i = 0; i < count; i++) {
			Vec3 from;
			if (target != null && i == 0) {
				from = target.getBoundingBox().getCenter().lerp(m, this.random.nextDouble() * 0.6)
						.add((this.random.nextDouble() - 0.5), (this.random.nextDouble() - 0.5), (this.random.nextDouble() - 0.5));
			} else {
				double a = this.random.nextDouble() * Math.PI * 2.0;
				double b = (this.random.nextDouble() - 0.5) * Math.PI * 0.6;
				// Other motes start on a shell 2.5 to 6.5 blocks from the mouth, within about 54°
				// above or below level.
				double r = 2.5 + this.random.nextDouble() * 4.0;
				from = m.add(Math.cos(a) * Math.cos(b) * r, Math.sin(b) * r, Math.sin(a) * Math.cos(b) * r);
			}
			Vec3 v = m.subtract(from);
			// With a count of 0 the three offsets act as a motion vector scaled by 0.12, so each
			// mote flies toward the mouth.
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.12);
		}
	}

	/** Pulls every entity accepted by `pulls` toward the mouth and resets its fall distance. */
	private void breatheIn(ServerLevel level) {
		Vec3 m = mouth();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(PULL_RANGE), this::pulls)) {
			e.setDeltaMovement(pull(e.getDeltaMovement(), m.subtract(e.getBoundingBox().getCenter())));
			// Cleared on every tick of the pull, so being dragged through the air builds no fall
			// damage.
			e.resetFallDistance();
		}
	}

	/** Nearest strikable entity within `range` of the mouth and in sight, or null. */
	@Nullable
	private LivingEntity prey(double range) {
		Vec3 m = mouth();
		LivingEntity best = null;
		double bestD = range * range;
		// The query box is one block wider than range; the exact check below trims it.
		for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, new AABB(m, m).inflate(range + 1.0),
				t -> Voidkin.strikes(this, t))) {
			// Distance is to the bounding box, not its centre, so a large body counts from its
			// nearest face.
			double d = e.getBoundingBox().distanceToSqr(m);
			if (d < bestD && this.hasLineOfSight(e)) {
				bestD = d;
				best = e;
			}
		}
		return best;
	}

	private void bite(ServerLevel level) {
		Vec3 m = mouth();
		boolean caught = false;
		// The reach is BITE_RANGE + 0.3 = 2.6, a little looser than the 2.3 that started the snap,
		// since the bite lands a tick later and prey may have moved; every entity in reach is hit,
		// not only the nearest.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(m, m).inflate(BITE_RANGE + 0.3),
				t -> Voidkin.strikes(this, t))) {
			if (e.getBoundingBox().distanceToSqr(m) > (BITE_RANGE + 0.3) * (BITE_RANGE + 0.3) || !this.hasLineOfSight(e)) {
				continue;
			}
			DamageSource source = damageSources().mobAttack(this);
			if (e.hurt(source, BITE_DAMAGE)) {
				caught = true;
				// The direction runs from the victim toward the kite, which pushes the victim
				// away.
				e.knockback(0.4, this.getX() - e.getX(), this.getZ() - e.getZ());
				if (e instanceof ServerPlayer player) {
					// Marks the player's velocity to be sent to its client so the knockback shows.
					player.hurtMarked = true;
				}
				EnchantmentHelper.doPostAttackEffects(level, e, source);
			}
		}
		this.playSound(VoidkinSounds.VOIDKITE_SNAP.get(), 1.2f, 0.95f + this.random.nextFloat() * 0.1f);
		if (caught) {
			// A landed bite resets the failure count.
			this.failed = 0;
		}
		// Set even on a miss, so snaps are at least 30 ticks apart.
		this.biteCooldown = 30;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage from other kin is ignored; damage the kite deals itself still applies.
		if (Voidkin.kin(source.getEntity()) && source.getEntity() != this) {
			return false;
		}
		byte action = action();
		boolean open = action == TELL || action == INHALE;
		if (open) {
			// Hits during the tell or inhale count double.
			amount *= 2.0f;
		}
		// Super receives the doubled amount, so a raw hit of 1.5 during the tell or inhale deals 3
		// and chokes.
		boolean hurt = super.hurt(source, amount);
		// A hit of at least CHOKE_AT (after doubling) interrupts the breath.
		if (hurt && open && amount >= CHOKE_AT && this.isAlive() && !this.level().isClientSide) {
			begin(CHOKE);
			this.playSound(VoidkinSounds.VOIDKITE_CHOKE.get(), 1.2f, 1.0f);
		}
		return hurt;
	}

	@Override
	public void die(DamageSource source) {
		// Gravity returns after super.die so the body drops.
		super.die(source);
		// Falls once dead.
		this.setNoGravity(false);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
			@Nullable SpawnGroupData data) {
		// Only natural spawns are counted.
		if (spawnType == MobSpawnType.NATURAL) {
			VoidkinSpawns.spawned(VoidkinSpawns.Kind.VOIDKITE);
		}
		return super.finalizeSpawn(level, difficulty, spawnType, data);
	}

	// No regular melee attack; damage comes from the bite.
	@Override
	public boolean doHurtTarget(Entity target) {
		return false;
	}

	@Override
	public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		return false;
	}

	@Override
	public boolean onClimbable() {
		return false;
	}

	@Nullable
	@Override
	public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
		return Voidkin.drop(this, stack, offsetY);
	}

	@Override
	protected void dropExperience(@Nullable Entity attacker) {
		if (this.level() instanceof ServerLevel level) {
			Voidkin.dropExperience(this, getExperienceReward(level, attacker), attacker, this.lastHurtByPlayer, this.lastHurtByPlayerTime);
		}
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return VoidkinSounds.VOIDKITE_AMBIENT.get();
	}

	@Override
	public int getAmbientSoundInterval() {
		return 160;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return VoidkinSounds.VOIDKITE_HURT.get();
	}

	@Override
	protected SoundEvent getDeathSound() {
		return VoidkinSounds.VOIDKITE_DEATH.get();
	}

	@Override
	public SoundSource getSoundSource() {
		return SoundSource.HOSTILE;
	}

	String describe() {
		return String.format("action %d (%d ticks), inhale in %d, bite in %d, failed %d, station %s, target %s",
				action(), this.actionTicks, this.inhaleCooldown, this.biteCooldown, this.failed,
				this.station == null ? "none"
						: String.format("%.1f %.1f %.1f", this.station.x, this.station.y, this.station.z),
				this.getTarget() == null ? "none" : this.getTarget().getName().getString());
	}

	/** Starts the tell at once if idle with a target; returns whether it did. */
	boolean forceInhale() {
		// Skips the range, sight, cooldown and station checks of the normal tell.
		if (action() != NONE || this.getTarget() == null) {
			return false;
		}
		begin(TELL);
		this.playSound(VoidkinSounds.VOIDKITE_INHALE.get(), 2.0f, 1.0f);
		return true;
	}
}
