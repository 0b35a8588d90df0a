package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.disguise.DisguiseAi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Chanter: a piped figure that holds a post and, while settled there, plays a drowsing note at
 * players in range. Struck by a living attacker, it winds up and answers with a sour note, a short
 * wide cone that hurts and shoves whatever stands in front of it.
 */
public class ChanterEntity extends Monster implements SkyKinEntity {

	/* --- states --- */
	/** Walking back to its post. */
	public static final byte WALK = 0;
	/** Settled at its post, playing. */
	public static final byte PLAY = 1;
	/** Winding up the sour note. */
	public static final byte SOUR_RISE = 2;
	/** Just played the sour note; walks back to its post afterwards. */
	public static final byte SOUR = 3;
	/** Held still until the stun ends and it is awake. */
	public static final byte STUNNED = 4;
	/** Flakes away; discards at the end of {@link #CRUMBLE_TICKS}. */
	public static final byte CRUMBLE = 5;
	/**
	 * These states are reached only through act(); the tick's own switch walks back from them.
	 */
	public static final byte LOPE = 6;
	public static final byte SHRIEK_RISE = 7;
	public static final byte SHRIEK = 8;
	public static final byte GRAB_RISE = 9;
	public static final byte GRAB = 10;

	/* --- timing --- */

	/** Ticks the sour note is telegraphed before the cone. */
	public static final int SOUR_TELL = 20;
	/** Ticks spent in {@link #SOUR} before walking back. */
	public static final int SOUR_TICKS = 14;
	/** Flakes to ash over this. */
	public static final int CRUMBLE_TICKS = 30;
	public static final int SHRIEK_TELL = 18;
	public static final int SHRIEK_TICKS = 12;
	public static final int GRAB_TELL = 20;

	/* --- the compelling note --- */

	/** Players within this range of it hear the note. */
	public static final double AURA_RANGE = 10.0;
	/** Minimum ticks between notes for one player. */
	public static final int NOTE_EVERY = 60;
	/** Drowsiness each note passes to {@link Drowsy#deepen}. */
	public static final int DROWSY_TICKS = 100;
	/** Sleep each note passes to {@link Drowsy#deepen}. */
	public static final int SLEEP_TICKS = 40;

	/* --- the sour note --- */

	/** Reach of the cone. */
	public static final double SOUR_RANGE = 6.0;
	/** Half the cone's angle, measured from its facing. */
	public static final double SOUR_HALF_ANGLE = 30.0;
	/** Attack damage; the sour note hurts for this. */
	public static final float SOUR_DAMAGE = 4.0f;
	/** Horizontal strength of the shove. */
	private static final double SHOVE = 1.10;
	/** Ticks before another hit can set off the sour note. */
	private static final int SOUR_COOLDOWN = 40;

	/** Within this of the post it settles and starts playing. */
	public static final double AT_POST = 0.6;
	/** Playing stops once it drifts further than this from its post. */
	public static final double OFF_POST = 1.2;
	/** Within this of the post it steps straight on instead of pathfinding. */
	public static final double FINAL_STEP = 2.5;

	/** How fast it turns toward whoever it is souring at. */
	private static final float TURN = 12f;

	/* --- particles --- */

	private static final DustParticleOptions MOTE =
			new DustParticleOptions(new Vector3f(0.7f, 0.84f, 1f), 0.8f);
	/**
	 * Larger motes for the rings of the sour note.
	 */
	private static final DustParticleOptions SOUR_MOTE =
			new DustParticleOptions(new Vector3f(0.78f, 0.9f, 1f), 1.5f);
	/** Flakes shed when it crumbles or dies. */
	private static final DustParticleOptions DUST =
			new DustParticleOptions(new Vector3f(0.88f, 0.86f, 0.8f), 1.3f);

	/** The state the client animates from, together with the tick it came on. */
	private static final EntityDataAccessor<Byte> STATE =
			SynchedEntityData.defineId(ChanterEntity.class, EntityDataSerializers.BYTE);
	/** The low 30 bits of the server's game time when {@link #STATE} came on. */
	private static final EntityDataAccessor<Integer> STATE_AT =
			SynchedEntityData.defineId(ChanterEntity.class, EntityDataSerializers.INT);
	/** Whether it belongs to a fight; synced so the client knows without the fight id. */
	private static final EntityDataAccessor<Boolean> OWNED =
			SynchedEntityData.defineId(ChanterEntity.class, EntityDataSerializers.BOOLEAN);
	/** The key it carries, synced for the client. {@code -1} = none. */
	private static final EntityDataAccessor<Byte> KEY =
			SynchedEntityData.defineId(ChanterEntity.class, EntityDataSerializers.BYTE);

	/** player UUID → the game time it may next be reached. Server-side only and not saved. */
	private static final Map<UUID, Long> NEXT_NOTE = new HashMap<>();

	/** The floor it stands on. Null until it first ticks or spawns, then its own spot. */
	@Nullable private BlockPos post;
	/**
	 * The yaw it turns to while settled and playing.
	 */
	private float facing;

	/**
	 * UUID of the fight it belongs to; that entity is also kept out of the sour note.
	 */
	private @Nullable UUID fight;

	/** Game time the stand-still ends. */
	private long stunUntil;
	/** Ticks until the sour note can be set off again. Not saved. */
	private int sourCooldown;

	public ChanterEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.xpReward = 8;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 24.0)
				.add(Attributes.ARMOR, 2.0)
				.add(Attributes.MOVEMENT_SPEED, 0.2)
				.add(Attributes.FOLLOW_RANGE, 24.0)
				.add(Attributes.ATTACK_DAMAGE, SOUR_DAMAGE)
				.add(Attributes.STEP_HEIGHT, 1.0);
	}

	public static boolean checkSpawnRules(EntityType<ChanterEntity> type, ServerLevelAccessor level,
	                                      MobSpawnType spawnType, BlockPos pos,
	                                      RandomSource random) {
		// Natural and chunk-generation spawns are refused, so it only appears by other means such
		// as structures, spawners or commands.
		return spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(STATE, (byte) WALK);
		builder.define(STATE_AT, 0);
		builder.define(OWNED, false);
		builder.define(KEY, (byte) -1);
	}

	@Override
	protected void registerGoals() {
		// Only floating is left to goals; all movement comes from tick().
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}

	public byte state() {
		return entityData.get(STATE);
	}

	/** How many ticks into the current state this is, including the partial tick. */
	public float stateTicks(float partialTick) {
		// Both ends are masked to the same low 30 bits, so the difference counts ticks since the
		// state came on, with the partial tick added for smooth client animation.
		int now = (int) (level().getGameTime() & 0x3FFFFFFFL);
		return (float) (now - entityData.get(STATE_AT)) + partialTick;
	}

	private int stateTicks() {
		return (int) stateTicks(0f);
	}

	private void setState(byte state) {
		// The walk bookkeeping resets only when entering WALK from another state, so a repeated
		// setState(WALK) keeps the progress and stuck count of the walk already under way.
		if (state == WALK && state() != WALK) {
			this.bestToPost = Double.MAX_VALUE;
			this.stuck = 0;
			this.repath = 0;
			this.detour.clear();
		}
		entityData.set(STATE, state);
		// This is stamped on every call, even for the same state, which restarts the state's
		// timer; act() skips the call when the state is unchanged.
		entityData.set(STATE_AT, (int) (level().getGameTime() & 0x3FFFFFFFL));
	}

	/* =====================================================================
	 * Post, fight, key
	 * =====================================================================
	 */

	public void setPost(BlockPos post, float facing) {
		this.post = post.immutable();
		this.facing = facing;
		this.bestToPost = Double.MAX_VALUE;
		this.stuck = 0;
	}

	public @Nullable BlockPos post() {
		return post;
	}

	public void setFight(@Nullable Entity fight) {
		this.fight = fight == null ? null : fight.getUUID();
		entityData.set(OWNED, fight != null);
		if (fight != null) {
			setPersistenceRequired();
		}
	}

	/** Synced, so this reads on the client too. */
	public boolean owned() {
		return entityData.get(OWNED);
	}

	public int key() {
		return entityData.get(KEY);
	}

	public void setKey(int key) {
		// Written only on change; the value is narrowed to a byte.
		if (key() != key) {
			entityData.set(KEY, (byte) key);
		}
	}

	/* =====================================================================
	 * Command
	 * =====================================================================
	 */

	private boolean commanded;
	/** Who the sour note turns toward; read by the server only. */
	private @Nullable UUID turningOn;

	public boolean commanded() { return commanded; }

	public void command(boolean on) {
		// Repeating the current command does nothing, so a stun or a wind-up in progress is not
		// cut short.
		if (this.commanded == on) return;
		this.commanded = on;
		this.turningOn = null;
		getNavigation().stop();
		// Taking or releasing command ends any stun.
		this.stunUntil = 0L;
		if (!on && state() != CRUMBLE) setState(WALK);
	}

	public void act(byte state) {
		if (state() != state) setState(state);
	}

	@Override public @Nullable UUID fightId() { return fight; }

	/* =====================================================================
	 * Mechanics
	 * =====================================================================
	 */

	/** Whether it is settled at its post and playing. */
	public boolean playing() {
		// The 1.1 limit sits between AT_POST (0.6), where it settles, and OFF_POST (1.2), where
		// play() sends it walking back.
		return isAlive() && state() == PLAY
				&& post != null && atPost(1.1) && level().getGameTime() >= stunUntil;
	}

	private boolean atPost(double within) {
		if (post == null) {
			return false;
		}
		Vec3 p = Vec3.atBottomCenterOf(post);
		// Height is checked separately against OFF_POST; the horizontal check compares squared
		// distances, so no square root is needed.
		return Math.abs(getY() - p.y) < OFF_POST
				&& (getX() - p.x) * (getX() - p.x) + (getZ() - p.z) * (getZ() - p.z) <= within * within;
	}

	/** Holds it still for the given ticks. */
	public void stun(int ticks) {
		if (state() == CRUMBLE || !isAlive()) return;
		// At least one tick, so a zero or negative stun still moves it into STUNNED for one tick.
		stunUntil = level().getGameTime() + Math.max(1, ticks);
		getNavigation().stop();
		setState(STUNNED);
	}

	public void crumble() {
		if (state() == CRUMBLE || !isAlive()) return;
		getNavigation().stop();
		setInvulnerable(true);
		setState(CRUMBLE);
		playSound(SkyKinSounds.CHANTER_DEATH.get(), 1.2f, 1.35f);
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel sl) || !isAlive()) {
			return;
		}

		if (sourCooldown > 0) {
			sourCooldown--;
		}

		if (post == null) {
			setPost(blockPosition(), getYRot());
		}

		int t = stateTicks();
		if (state() == CRUMBLE) {
			// The dust falls from the top of its box to its feet over the crumble: at t = 15 of 30
			// it is shed at half height.
			sl.sendParticles(DUST, getX(), getY() + getBbHeight() * (1.0 - t / (double) CRUMBLE_TICKS),
					getZ(), 6, 0.25, 0.15, 0.25, 0.01);
			if (t % 6 == 0) {
				sl.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
						getX(), getY() + 1.0, getZ(), 12, 0.3, 0.8, 0.3, 0.02);
			}
			if (t >= CRUMBLE_TICKS) {
				discard();
			}
			return;
		}

		// Bound to a fight that is gone: crumble.
		if (fight != null && ++sinceFightCheck >= 40) {
			sinceFightCheck = 0;
			// The first 200 ticks are a grace period, so a chanter loaded before its fight is back
			// is not crumbled.
			if (tickCount > 200 && !SkyKinEntity.fightThere(sl, fight)) {
				crumble();
				return;
			}
		}

		// A commanded chanter is driven by commands alone.
		if (commanded) {
			return;
		}

		// Asleep it is held stunned.
		boolean asleep = Drowsy.asleep(this);
		// Sleep overrides every state, including a sour note that is winding up.
		if (asleep && state() != STUNNED) {
			getNavigation().stop();
			setState(STUNNED);
		}

		switch (state()) {
			case PLAY -> play(sl);
			case SOUR_RISE -> {
				getNavigation().stop();
				var target = turningOn == null ? null : sl.getEntity(turningOn);
				if (target != null) {
					turnToward(target.position(), TURN);
					getLookControl().setLookAt(target, 30f, 30f);
				}
				if (t >= SOUR_TELL) {
					setState(SOUR);
					sourNote(sl);
				}
			}
			case SOUR -> {
				getNavigation().stop();
				if (t >= SOUR_TICKS) {
					setState(WALK);
				}
			}
			case STUNNED -> {
				getNavigation().stop();
				// Both conditions must hold: the stun time has passed and it is no longer asleep.
				if (sl.getGameTime() >= stunUntil && !asleep) {
					setState(WALK);
				}
			}
			// This covers WALK and every state without its own case, so LOPE, SHRIEK and GRAB
			// states set by act() walk back once it is no longer commanded.
			default -> walkBack(sl);
		}
	}

	/** Closest it has come to its post on this walk, squared; tells whether it is stuck. */
	private double bestToPost = Double.MAX_VALUE;
	private int stuck;
	private int repath;
	private int sinceFightCheck;

	/** A way round a wall, walked one waypoint at a time — see {@link #walkBack}. */
	private final List<Vec3> detour = new ArrayList<>();
	/**
	 * Ticks spent on the current detour.
	 */
	private int detourAge;

	private void walkBack(ServerLevel level) {
		if (post == null) return;
		Vec3 to = Vec3.atBottomCenterOf(post);

		// Settled at its post: start playing.
		if (atPost(AT_POST) && onGround()) {
			getNavigation().stop();
			moveTo(to.x, getY(), to.z, facing, getXRot());
			setYHeadRot(facing);
			yBodyRot = facing;
			setState(PLAY);
			return;
		}

		// Close and on level: step straight on, or round an obstacle; otherwise pathfind.
		double dx = to.x - getX(), dz = to.z - getZ();
		boolean near = dx * dx + dz * dz < FINAL_STEP * FINAL_STEP && Math.abs(getY() - to.y) < OFF_POST;
		if (!detour.isEmpty()) {
			Vec3 w = detour.get(0);
			getNavigation().stop();
			getMoveControl().setWantedPosition(w.x, w.y, w.z, 0.8);
			// 0.09 is 0.3 squared, so a waypoint counts as reached within 0.3 blocks horizontally.
			if ((w.x - getX()) * (w.x - getX()) + (w.z - getZ()) * (w.z - getZ()) < 0.09) {
				detour.remove(0);
			}
			// Give up on a detour that takes too long.
			if (++detourAge > 80) {
				detour.clear();
			}
		} else if (near && clearTo(position(), to)) {
			getNavigation().stop();
			// Straight onto the post.
			getMoveControl().setWantedPosition(to.x, to.y, to.z, 0.8);
		} else if (near && roundTo(to)) {
			detourAge = 0;
		} else if (--repath <= 0) {
			repath = 20;
			getNavigation().moveTo(to.x, to.y, to.z, 1.0);
		}

		// Progress means getting closer by a margin.
		double d = distanceToSqr(to);
		// The margin applies to squared distance, so tiny jitter toward the post does not count as
		// progress.
		if (d < bestToPost - 0.25) {
			bestToPost = d;
			stuck = 0;
		} else if (++stuck > 200 && fight == null && onGround()) {
			// No progress for a long time: adopt where it stands as the new post, unless it
			// belongs to a fight.
			setPost(blockPosition(), getYRot());
		}
	}

	/** Whether its box can slide from one point to another without colliding. */
	private boolean clearTo(Vec3 from, Vec3 to) {
		// Only the horizontal step is tested; the box stays at its current height whatever from.y
		// is.
		Vec3 step = new Vec3(to.x - from.x, 0, to.z - from.z);
		// Slightly narrowed and lifted so the floor and touching walls do not count.
		AABB box = getBoundingBox()
				.move(from.x - getX(), 0, from.z - getZ())
				.deflate(0.05, 0, 0.05).move(0, 0.1, 0);
		// The path is sampled about every 0.3 blocks, with at least 2 samples: a 1.0-block slide
		// tests ceil(3.33) = 4 boxes.
		int steps = Math.max(2, (int) Math.ceil(step.length() / 0.3));
		for (int k = 1; k <= steps; k++) {
			if (!level().noCollision(this, box.move(step.scale(k / (double) steps)))) return false;
		}
		return true;
	}

	/**
	 * Tries a detour to one side of the straight line to the post, then the other: out sideways,
	 * along, and back in.
	 */
	private boolean roundTo(Vec3 to) {
		Vec3 here = position();
		Vec3 along = new Vec3(to.x - here.x, 0, to.z - here.z);
		// With no horizontal offset there is no direction to turn aside from.
		if (along.lengthSqr() < 1.0e-4) {
			return false;
		}
		// The side offset is perpendicular to the line to the post, 1.1 blocks long; the s = -1
		// side is tried first.
		Vec3 side = new Vec3(-along.z, 0, along.x).normalize().scale(1.1);
		for (int s = -1; s <= 1; s += 2) {
			Vec3 a = here.add(side.scale(s));
			Vec3 b = to.add(side.scale(s));
			if (clearTo(here, a) && clearTo(a, b) && clearTo(b, to)) {
				detour.clear();
				detour.add(a);
				detour.add(b);
				detour.add(to);
				return true;
			}
		}
		return false;
	}

	private void play(ServerLevel level) {
		getNavigation().stop();
		if (level.getGameTime() < stunUntil) {
			setState(STUNNED);
			return;
		}
		// Drifted off its post: walk back.
		if (!atPost(OFF_POST)) {
			setState(WALK);
			return;
		}
		setYRot(facing);
		yBodyRot = facing;

		// Everything below runs every 5th tick; the idle motes every 10th.
		if (tickCount % 5 != 0) {
			return;
		}

		Vec3 pipes = pipeMouths();
		if (tickCount % 10 == 0) {
			level.sendParticles(MOTE, pipes.x, pipes.y, pipes.z, 2, 0.18, 0.1, 0.18, 0.004);
		}

		// A chanter bound to a fight plays no note at players.
		if (fight != null) return;

		long now = level.getGameTime();
		// Each player in range is reached at most once per NOTE_EVERY.
		Player looking = null;
		for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
				getBoundingBox().inflate(AURA_RANGE))) {
			if (!player.isAlive() || player.isCreative() || player.isSpectator()
					|| player.distanceToSqr(this) > AURA_RANGE * AURA_RANGE
					|| !hasLineOfSight(player)
					|| DisguiseAi.passesAsKin(player, this)) {
				continue;
			}
			// The first eligible player is the one it looks at, even if that player is kept awake.
			if (looking == null) looking = player;
			if (Drowsy.keptAwake(player)) continue; // kept awake: no note
			Long next = NEXT_NOTE.get(player.getUUID());
			// Still drowsy and not yet due another note
			if (Drowsy.depth(player) > 0 && next != null && next > now && next - now <= NOTE_EVERY) continue;
			NEXT_NOTE.put(player.getUUID(), now + NOTE_EVERY);
			Drowsy.deepen(player, DROWSY_TICKS, SLEEP_TICKS);

			Vec3 to = player.getEyePosition().subtract(pipes);
			// Six motes at 1/7 to 6/7 of the way, leaving the pipes and the eyes themselves clear.
			for (int i = 1; i <= 6; i++) {
				Vec3 p = pipes.add(to.scale(i / 7.0));
				level.sendParticles(MOTE, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
			}
		}
		if (looking != null) {
			getLookControl().setLookAt(looking, 10f, 20f);
		}

		// Prune the note table now and then.
		if (now % 1200L < 5L) {
			forgetOldNotes(now);
		}
	}

	/** Where the pipes' mouths are, a little ahead of its body. */
	public Vec3 pipeMouths() {
		Vec3 ahead = Vec3.directionFromRotation(0f, yBodyRot).scale(0.25);
		return position().add(ahead.x, getBbHeight() * 0.74, ahead.z);
	}

	/** Drops entries that are long past or further ahead than a note can be. */
	private static void forgetOldNotes(long now) {
		for (var it = NEXT_NOTE.entrySet().iterator(); it.hasNext(); ) {
			long next = it.next().getValue();
			// An entry is kept while its due time lies from 200 ticks ago up to NOTE_EVERY ahead.
			if (next >= now - 200L && next <= now + NOTE_EVERY) continue;
			it.remove();
		}
	}

	/** Clears the whole note table. */
	static void forgetAllNotes() {
		NEXT_NOTE.clear();
	}

	/* =====================================================================
	 * The sour note
	 * =====================================================================
	 */

	@Override
	public boolean hurt(DamageSource source, float amount) {
		boolean hurt = super.hurt(source, amount);
		// The damage is taken first; the sour note only decides the reaction.
		if (!hurt || commanded || level().isClientSide || !isAlive()
				|| !(source.getEntity() instanceof LivingEntity attacker) || attacker == this) {
			return hurt;
		}
		// Struck: wind up the sour note, unless already at it, stunned, crumbling or cooling down.
		byte s = state();
		if (s != SOUR_RISE && s != SOUR && s != STUNNED && s != CRUMBLE && sourCooldown <= 0) {
			turningOn = attacker.getUUID();
			getNavigation().stop();
			setState(SOUR_RISE);
			playSound(SkyKinSounds.CHANTER_SOUR.get(), 1.8f, 1.0f);
		}
		return hurt;
	}

	private void sourNote(ServerLevel level) {
		// The cooldown starts when the cone fires, not at the wind-up, and outlasts SOUR_TICKS (40
		// against 14).
		sourCooldown = SOUR_COOLDOWN;
		Vec3 facingV = Vec3.directionFromRotation(0f, getYRot());
		Vec3 from = position().add(0, getBbHeight() * 0.7, 0);
		// cos 30° ≈ 0.866; a victim whose flat direction has a smaller dot product with the facing
		// is outside the cone.
		double cos = Math.cos(Math.toRadians(SOUR_HALF_ANGLE));
		float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);

		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(SOUR_RANGE + 1.0))) {
			// The entity whose UUID is its fight is never struck.
			if (!SkyKinEntity.canHarm(victim, this) || victim.getUUID().equals(fight)) continue;
			Vec3 to = victim.position().add(0, victim.getBbHeight() * 0.5, 0).subtract(from);
			Vec3 flat = new Vec3(to.x, 0, to.z);
			// Reach is measured flat, with a separate height limit
			double reach = flat.length() - victim.getBbWidth() * 0.5;
			if (reach > SOUR_RANGE || Math.abs(to.y) > 3.0) continue;
			// Within 0.6 blocks horizontally (0.36 squared) a victim is hit whatever its
			// direction.
			if (flat.lengthSqr() > 0.36 && flat.normalize().dot(facingV) < cos) continue;
			// Not through walls
			if (!hasLineOfSight(victim)) continue;

			if (victim.hurt(damageSources().mobAttack(this), damage)) {
				// Shoved away from it along the ground.
				Vec3 away = flat.lengthSqr() > 1.0e-4 ? flat.normalize() : facingV;
				// Horizontal motion is cut to 30% first, so the shove is not eaten by motion
				// toward it.
				victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.3, 1.0, 0.3));
				victim.push(away.x * SHOVE, 0.3, away.z * SHOVE);
				// Send the new motion to the client.
				victim.hurtMarked = true;
			}
		}

		// Rings of motes fanning out across the cone.
		for (int ring = 1; ring <= 6; ring++) {
			double r = SOUR_RANGE * ring / 6.0;
			// Rings hold 5 to 15 gaps; the inclusive loop puts n + 1 motes on each ring, so both
			// edges of the cone are marked.
			int n = 3 + ring * 2;
			for (int i = 0; i <= n; i++) {
				double a = Math.toRadians(-SOUR_HALF_ANGLE + 2 * SOUR_HALF_ANGLE * i / n);
				Vec3 dir = facingV.yRot((float) a);
				level.sendParticles(SOUR_MOTE, from.x + dir.x * r, from.y - 0.2 + ring * 0.03,
						from.z + dir.z * r, 1, 0.05, 0.12, 0.05, 0.0);
			}
		}
	}

	/* =====================================================================
	 * Small things
	 * =====================================================================
	 */

	private void turnToward(Vec3 at, float step) {
		// The -90 turns the atan2 angle into Minecraft yaw, where 0 faces +Z.
		float yaw = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * Mth.RAD_TO_DEG) - 90f;
		float turned = net.minecraft.util.Mth.approachDegrees(getYRot(), yaw, step);
		setYRot(turned);
		yBodyRot = turned;
	}

	/**
	 * Claims the spot it spawned on as its post. Structure spawns and those in the realm are kept
	 * from despawning.
	 */
	@Override
	public @Nullable net.minecraft.world.entity.SpawnGroupData finalizeSpawn(
			net.minecraft.world.level.ServerLevelAccessor level,
			net.minecraft.world.DifficultyInstance difficulty,
			net.minecraft.world.entity.MobSpawnType spawnType,
			@Nullable net.minecraft.world.entity.SpawnGroupData spawnData) {
		var result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
		// A post read from save data is kept.
		if (post == null) {
			setPost(blockPosition(), getYRot());
		}
		if (spawnType == net.minecraft.world.entity.MobSpawnType.STRUCTURE
				|| com.pelnovex.binding.backofsky.BackOfSky.isRealm(level.getLevel())) {
			setPersistenceRequired();
		}
		return result;
	}

	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		if (level().isClientSide) com.pelnovex.binding.backofsky.kin.client.SkyKinLoops.chanter(this);
	}

	@Override
	public void die(DamageSource source) {
		if (level() instanceof ServerLevel level) {
			level.sendParticles(DUST, getX(), getY() + 1.0, getZ(), 30, 0.3, 0.7, 0.3, 0.02);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
					getX(), getY() + 1.2, getZ(), 30, 0.4, 0.8, 0.4, 0.03);
		}
		super.die(source);
	}

	@Override protected boolean shouldDropLoot() { return fight == null && state() != CRUMBLE; }
	@Override public boolean shouldDropExperience() { return fight == null && state() != CRUMBLE && super.shouldDropExperience(); }
	/**
	 * A post is set on spawn or first tick and never cleared in this class, so once it has one it
	 * is not despawned for distance.
	 */
	@Override public boolean removeWhenFarAway(double distanceSq) { return fight == null && post == null && super.removeWhenFarAway(distanceSq); }
	@Override public boolean canAttack(LivingEntity target) { return SkyKinEntity.canHarm(target, this) && super.canAttack(target); }

	@Override protected SoundEvent getHurtSound(DamageSource source) { return SkyKinSounds.CHANTER_HURT.get(); }
	@Override protected SoundEvent getDeathSound() { return SkyKinSounds.CHANTER_DEATH.get(); }
	@Override protected void playStepSound(BlockPos pos, BlockState state) {
		playSound(SoundEvents.SKELETON_STEP, 0.4f, 0.7f + this.random.nextFloat() * 0.15f);
	}

	/* =====================================================================
	 * Persistence
	 * =====================================================================
	 */

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (post != null) tag.put("Post", NbtUtils.writeBlockPos(post));
		tag.putFloat("Facing", facing);
		if (fight != null) tag.putUUID("Fight", fight);
		// A byte keeps -1 for no key; readAdditionalSaveData maps a missing tag to -1 as well.
		tag.putByte("Key", (byte) key());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		NbtUtils.readBlockPos(tag, "Post").ifPresent(p -> post = p);
		facing = tag.getFloat("Facing");
		fight = tag.hasUUID("Fight") ? tag.getUUID("Fight") : null;
		entityData.set(OWNED, fight != null);
		entityData.set(KEY, tag.contains("Key") ? tag.getByte("Key") : (byte) -1);
	}

	/* =====================================================================
	 * Display
	 * =====================================================================
	 */

	/** Shows the given state as if it had come on {@code into} ticks ago. */
	public void showAsStandIn(byte state, int into) {
		// The timestamp is moved back by into ticks, so stateTicks reports into straight away.
		entityData.set(STATE_AT, (int) (level().getGameTime() & 0x3FFFFFFFL) - into);
		entityData.set(STATE, state);
	}

	/** Winds up a sour note at the nearest player straight away, ignoring the cooldown. */
	public void sourNow() {
		// With no player within 16 blocks it still winds up, just without turning.
		Player near = level().getNearestPlayer(this, 16);
		turningOn = near == null ? null : near.getUUID();
		// State, commanded and sleep are not checked here either.
		sourCooldown = 0;
		setState(SOUR_RISE);
		playSound(SkyKinSounds.CHANTER_SOUR.get(), 1.8f, 1.0f);
	}
}
