package com.pelnovex.binding.oldone.oldest;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.backofsky.kin.EmberLightBlock;
import com.pelnovex.binding.backofsky.kin.SkyKin;
import com.pelnovex.binding.backofsky.kin.SkyKinItems;
import com.pelnovex.binding.oldone.Participants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class OldestEntity extends Monster {
	private static final EntityDataAccessor<Byte> DATA_STRIKE = SynchedEntityData.defineId(OldestEntity.class,
			EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Long> DATA_STRIKE_AT = SynchedEntityData.defineId(OldestEntity.class,
			EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> DATA_STRIKE_ARG = SynchedEntityData.defineId(OldestEntity.class,
			EntityDataSerializers.INT);
	/** Gaze point, relative to the centre. */
	private static final EntityDataAccessor<Vector3f> DATA_GAZE_AT = SynchedEntityData.defineId(OldestEntity.class,
			EntityDataSerializers.VECTOR3);

	private final Participants participants = new Participants(48.0, 600);
	private float sleep = 25.0F;
	private byte beat = 0;
	private int beatAge;

	// -- words ------------------------------------------------------------------------------------------
	private int turnIn;
	private int wordIn;
	private int wordGap;
	private int lastWord = 1; // so the first word it speaks is the lift (0)
	/** Set on a resurfacing: the next word comes immediately. */
	private boolean wordOnSurfacing;
	/** A fresh start: its very first word comes immediately. */
	private boolean firstWord;

	// -- chanters ---------------------------------------------------------------------------------------
	private final UUID[] chanters = new UUID[6];
	/**
	 * Ticks until a chanter rises in each slot. 0 means the slot is not rising.
	 */
	private final int[] rising = new int[6];
	private int remanIn;
	private int welterIn;
	private int seetheLeft = -1;
	private int fighting = 1;
	public boolean paused;

	/** Speaks a word: 0 lifts everyone in the round, 1 puts them to sleep. */
	private void word(ServerLevel level, int which) {
		OldestTuning t = OldestTuning.get();
		setReflex((byte) 8, which);
		Vec3 b = bodyCentre(0.0F);
		if (which == 0) {
			level.playSound(null, b.x, b.y, b.z, OldestSounds.LIFT.get(), SoundSource.HOSTILE, 10.0F, 1.0F);
			// Players under a roof are spared.
			for (ServerPlayer p : participants.near()) {
				if (!Participants.eligible(p) || SkyKin.engulfed(p)) continue;
				// A player in playing() gets the message and is skipped before the roof check.
				if (playing(p)) { p.displayClientMessage(say("message.binding.oldest.held_on"), true); continue; }
				if (roofed(level, p)) continue;
				// Slow falling outlasts levitation by driftTicks, so lifted players drift down
				// instead of dropping.
				p.addEffect(new MobEffectInstance(MobEffects.LEVITATION, t.floatTicks(), 0, false, true, true), this);
				p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, t.floatTicks() + t.driftTicks(), 0,
						false, true, true), this);
			}
			for (int i = 0; i < 6; i++) {
				Mob ch = chanterAt(level, i);
				if (ch == null) continue;
				// On chanters the effects have no particles and no icon.
				ch.addEffect(new MobEffectInstance(MobEffects.LEVITATION, t.floatTicks(), 0, false, false, false), this);
				ch.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, t.floatTicks() + t.driftTicks(), 0,
						false, false, false), this);
			}
		} else {
			level.playSound(null, b.x, b.y, b.z, OldestSounds.HUSH_FALL.get(), SoundSource.HOSTILE, 10.0F, 1.0F);
			for (ServerPlayer p : participants.near()) {
				if (!Participants.eligible(p)) continue;
				if (playing(p)) { p.displayClientMessage(say("message.binding.oldest.held_on"), true); continue; }
				if (Drowsy.keptAwake(p)) continue;
				Drowsy.sleep(p, t.sleepTicks());
				p.displayClientMessage(say("message.binding.oldest.asleep"), true);
			}
		}
	}

	/** Starts the tell for a word right away. */
	public void forceWord(int which) {
		if (level() instanceof ServerLevel level && mode() == 2) {
			settleSpin();
			setReflex((byte) 0, 0);
			wordTell(level, which);
		}
	}

	/** A roof to stand under: anything solid within six blocks of the head. */
	static boolean roofed(ServerLevel level, Player p) {
		BlockPos head = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ());
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		// Only the column straight above the eye block counts. Blocks with an empty collision
		// shape are not a roof.
		for (int dy = 1; dy <= 6; dy++) {
			at.set(head.getX(), head.getY() + dy, head.getZ());
			if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty())
				return true;
		}
		return false;
	}

	private void timers(ServerLevel level) {
		OldestTuning t = OldestTuning.get();
		int m = movement();
		int b = band(sleep);

		if (wordGap > 0) wordGap--;

		// Because of short-circuiting, turnIn only counts down when m >= 2. Once it is at or below
		// zero, the turn fires as soon as the other conditions allow.
		if (m >= 2 && --turnIn <= 0 && b > 0 && !reflexBusy() && strike == 0) turnTell(level);

		// Words alternate between the lift and the sleep.
		if (m >= 3) {
			// The word timer only runs while sleep is at or above the tuned threshold. A surfacing
			// or a fresh start skips the wait.
			if (sleep >= t.wordSleep()) wordIn--;
			boolean due = wordIn <= 0 || wordOnSurfacing || firstWord;
			if (due && wordGap <= 0 && !reflexBusy() && strike == 0) {
				wordOnSurfacing = firstWord = false;
				wordTell(level, lastWord == 0 ? 1 : 0);
			}
		}

		// Because of short-circuiting, welterIn only counts down when m >= 2, and never while a
		// seethe is running. The welter target is 1 + fighting / 2 in integer division, so
		// fighting 1 needs 1 and fighting 3 needs 2.
		if (m >= 2 && --welterIn <= 0 && seetheLeft < 0) {
			welterIn = m >= 3 ? t.welterEveryIII() : t.welterEvery();
			if (liveWelters(level) < 1 + fighting / 2) seetheBegin(level);
		}

		// Start raising chanters in a few random empty slots.
		if (--remanIn <= 0) {
			remanIn = t.remanEvery(fighting);
			int many = fighting <= 2 ? t.remanFew() : t.remanMany();
			List<Integer> empty = new ArrayList<>();
			// A slot is empty only if it has no chanter and is not already rising, so a slot is
			// never restarted.
			for (int i = 0; i < 6; i++) if (chanters[i] == null && rising[i] == 0) empty.add(i);
			// The shuffle is seeded from the entity's own random.
			Collections.shuffle(empty, new Random(random.nextLong()));
			for (int k = 0; k < Math.min(many, empty.size()); k++) {
				rising[empty.get(k)] = t.riseTicks();
			}
		}
	}

	// -- the sky strikes --------------------------------------------------------------------------------
	/** What its sky strike is doing: 0 none, 1 star-fall, 2 ring-sweep, 3 gaze, 4 quake. */
	private byte strike = 0;
	private int strikeAge;
	/** Star-fall craters. */
	private final List<Vec3> marks = new ArrayList<>();
	/**
	 * In these countdowns, -1 means not scheduled. They stop at 0 until their strike begins.
	 */
	private int starfallIn = -1;
	private int sweepIn = -1;
	private int gazeIn = -1;
	private int quakeIn = -1;
	private float sweepFrom, sweepAt;
	private int sweepDir = 1;
	private final Set<UUID> swept = new HashSet<>();
	@Nullable private UUID gazeTarget;
	private Vec3 gazeAim = Vec3.ZERO;
	private final float[] dropped = new float[3];
	private int droppedN;
	/** Ticks until the dropped sections are raised again. */
	private int droppedLeft;
	private boolean sectionsDown;
	private int gazeEye;

	public static final double DOMAIN_R = 33.0;

	public byte strike() { return entityData.get(DATA_STRIKE); }

	/** Ticks since the current strike began. */
	public float strikeAge(float partialTick) {
		// The age is worked out from the synced start time, so a client can animate the strike
		// without an update every tick.
		return now() - entityData.get(DATA_STRIKE_AT) + partialTick;
	}

	/** The strike's parameter: star-fall mark count, or the packed sweep. */
	public int strikeArg() { return entityData.get(DATA_STRIKE_ARG); }

	public Vec3 gazeAt() {
		Vector3f v = entityData.get(DATA_GAZE_AT);
		return centre().add(v.x, v.y, v.z);
	}

	/** Pack/unpack the sweep's {from, direction} into the one synced arg (degrees × 10 in the low 16 bits, plus a direction bit). */
	public static int packSweep(float from, int dir) {
		// Degrees are kept to one decimal and stored ×10 in the low 16 bits, with the direction in
		// bit 16. For example, from 123.45 and dir -1 packs to 1235 and unpacks to 123.5 and -1.
		// Any dir that is not positive comes back as -1.
		return Math.round(Mth.positiveModulo(from, 360.0F) * 10.0F) | (dir > 0 ? 1 << 16 : 0);
	}

	public static float sweepFromOf(int arg) { return (arg & 0xFFFF) / 10.0F; }

	public static int sweepDirOf(int arg) { return (arg & 0x10000) != 0 ? 1 : -1; }

	private void setStrike(byte kind, int arg) {
		strike = kind;
		strikeAge = 0;
		entityData.set(DATA_STRIKE, kind);
		entityData.set(DATA_STRIKE_AT, now());
		entityData.set(DATA_STRIKE_ARG, arg);
	}

	private void endStrike() {
		strike = 0;
		strikeAge = 0;
		marks.clear();
		swept.clear();
		gazeTarget = null;
		if (entityData.get(DATA_STRIKE) != 0) {
			entityData.set(DATA_STRIKE, (byte) 0);
		}
	}

	/**
	 * The jitter is spread evenly over every ± jitter, with a floor of 60 ticks. For example, 400
	 * ± 50 gives 350 to 450, while an every of 50 still gives 60.
	 */
	private int next(int every, int jitter) { return Math.max(60, every + (jitter > 0 ? random.nextInt(2 * jitter + 1) - jitter : 0)); }

	/** The ground (top block face) under a point, or the point itself if none is close. */
	private Vec3 ground(ServerLevel level, double x, double y, double z) {
		Vec3 from = new Vec3(x, y, z);
		// The ray reaches 14 blocks down. The hit point is raised 0.05 so the mark sits just above
		// the surface.
		Vec3 to = new Vec3(x, y - 14.0, z);
		BlockHitResult hit = level.clip(
				new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return hit.getType() == HitResult.Type.MISS ? from : hit.getLocation().add(0.0, 0.05, 0.0);
	}

	private float angleOf(Vec3 at) {
		Vec3 c = centre();
		// 0° points along -z and 90° along +x, the same convention the star-fall spare marks use
		// with sin for x and -cos for z.
		return Mth.positiveModulo((float) Math.toDegrees(Math.atan2(at.x - c.x, -(at.z - c.z))), 360.0F);
	}

	/** Is the entity on the ring band (26.2-47 flat, -0.5 to 4.5 above the centre)? */
	boolean onRing(Entity p) {
		double r = flat(p.position());
		double dy = p.getY() - centre().y;
		return r >= 26.2 && r <= 47.0 && dy >= -0.5 && dy <= 4.5;
	}

	private void strikes(ServerLevel level) {
		OldestTuning t = OldestTuning.get();
		// The dropped sections are raised on the tick the countdown reaches zero, even while a
		// strike is running.
		if (droppedLeft > 0 && --droppedLeft == 0) raiseSections(level);
		// Only one strike runs at a time. While it runs, none of the strike countdowns below
		// advance.
		if (strike != 0) {
			strikeAge++;
			switch (strike) {
				case 1 -> starfallTick(level);
				case 2 -> sweepTick(level);
				case 3 -> gazeTick(level);
				case 4 -> quakeTick(level);
				default -> endStrike();
			}
			return;
		}
		if (paused || reflexBusy()) return;

		int m = movement();
		// The quake counts down at any movement and fires once. It then stays at -1 until it is
		// set again.
		if (quakeIn > 0) quakeIn--;
		if (m >= 2 && starfallIn > 0) starfallIn--;
		if (m >= 2 && sweepIn > 0) sweepIn--;
		if (m >= 3 && gazeIn > 0) gazeIn--;

		// Only one strike can begin per tick, in the order quake, star-fall, sweep, gaze. A sweep
		// that is due waits at 0 until the beat is 1 and less than 30 ticks old.
		if (quakeIn == 0) {
			quakeIn = -1;
			quakeBegin(level);
		} else if (m >= 2 && starfallIn == 0) {
			starfallIn = next(t.starfallEvery(), t.starfallJitter());
			starfallBegin(level);
		} else if (m >= 2 && sweepIn == 0 && beat() == 1 && beatAge(0) < 30) {
			sweepIn = next(t.sweepEvery(), t.sweepJitter());
			sweepBegin(level);
		} else if (m >= 3 && gazeIn == 0) {
			gazeIn = next(t.gazeEvery(), t.gazeJitter());
			gazeBegin(level);
		}
	}

	/** Force one strike: "starfall", "sweep", "gaze", or "quake". */
	public boolean forceStrike(String name) {
		if (!(level() instanceof ServerLevel level) || mode() != 2) return false;
		endStrike();
		switch (name) {
			case "starfall" -> starfallBegin(level);
			case "sweep" -> sweepBegin(level);
			case "gaze" -> gazeBegin(level);
			case "quake" -> quakeBegin(level);
			default -> { return false; }
		}
		return true;
	}

	// -- star-fall --
	private void starfallBegin(ServerLevel level) {
		OldestTuning t = OldestTuning.get();
		marks.clear();
		Vec3 c = centre();
		// One mark beside each player in the round, then a few spare ones spread over the ring.
		for (ServerPlayer p : participants.near()) {
			if (!Participants.eligible(p) || !inRound(p) || playing(p)) continue;
			// Each player's mark lands within 1.4 blocks of them at a random angle.
			double a = random.nextDouble() * Math.PI * 2.0, d = random.nextDouble() * 1.4;
			marks.add(ground(level, p.getX() + Math.sin(a) * d, p.getY() + 0.5, p.getZ() + Math.cos(a) * d));
			if (once(p, "starfall")) p.displayClientMessage(warn("message.binding.oldest.starfall", ChatFormatting.GOLD), true);
		}
		int extra = 2 + fighting;
		// At most 40 tries and 24 marks in all. Spare marks keep 6 blocks (36 = 6²) from every
		// earlier mark, but player marks are not spaced from each other.
		for (int k = 0; k < 40 && extra > 0 && marks.size() < 24; k++) {
			double a = random.nextDouble() * Math.PI * 2.0;
			double rr = 28.0 + random.nextDouble() * 17.0;
			// Only spare marks beyond 41.5 can start 7 blocks up, with a one-in-three chance.
			boolean up = random.nextInt(3) == 0 && rr > 41.5;
			Vec3 at = ground(level, c.x + Math.sin(a) * rr, c.y + (up ? 7.0 : 1.0), c.z - Math.cos(a) * rr);
			boolean far = true;
			for (Vec3 m : marks) if (m.distanceToSqr(at) < 36.0) far = false;
			if (far) { marks.add(at); extra--; }
		}
		setStrike((byte) 1, marks.size());
		OldestStrikePayload.send(watching(level), (byte) 1, t.starfallTell(), marks, c);
		Vec3 b = bodyCentre(0);
		level.playSound(null, b.x, b.y + radius(0), b.z, OldestSounds.STARFALL_TELL.get(),
				SoundSource.HOSTILE, 14.0F, 1.0F);
		fx(level, OldestParticles.MOTE.get(), b.x, b.y + radius(0), b.z, 80, 7.0, 3.0, 7.0, 0.35);
	}

	private void starfallTick(ServerLevel level) {
		OldestTuning t = OldestTuning.get();
		int tell = t.starfallTell();
		// In the last 10 ticks, every other tick, a falling column is drawn at (tell - age) × 3
		// blocks up: 30 at ten ticks out, 6 at two.
		if (strikeAge >= tell - 10 && strikeAge < tell && strikeAge % 2 == 0) {
			for (Vec3 m : marks) {
				fx(level, ParticleTypes.END_ROD, m.x, m.y + (tell - strikeAge) * 3.0, m.z, 2, 0.1, 0.5, 0.1, 0.0);
			}
		}
		if (strikeAge == tell) starfallLands(level);
		// The strike lasts 14 ticks past the landing.
		if (strikeAge >= tell + 14) endStrike();
	}

	private void starfallLands(ServerLevel level) {
		OldestTuning t = OldestTuning.get();
		float radius = t.starfallRadius();
		// Each player takes damage from at most one star per fall.
		Set<UUID> hit = new HashSet<>();
		for (Vec3 m : marks) {
			// A star that meets a roof only sparks there; only open ground takes the full crater.
			Vec3 r = starRoof(level, m);
			if (r != null) {
				fx(level, ParticleTypes.END_ROD, r.x, r.y + 0.3, r.z, 24, 0.6, 0.2, 0.6, 0.15);
				level.playSound(null, r.x, r.y, r.z, OldestSounds.STARFALL.get(), SoundSource.HOSTILE, 3.0F, 1.25F);
				continue;
			}
			level.playSound(null, m.x, m.y, m.z, OldestSounds.STARFALL.get(), SoundSource.HOSTILE,
					5.0F, 0.9F + random.nextFloat() * 0.2F);
			fx(level, ParticleTypes.END_ROD, m.x, m.y + 0.3, m.z, 40, 0.8, 0.3, 0.8, 0.25);
			fx(level, OldestParticles.MOTE.get(), m.x, m.y + 0.5, m.z, 20, 1.0, 0.6, 1.0, 0.15);
			ring(level, m.x, m.y + 0.1, m.z, 0.3, radius * 0.6, 16);
			shake(level, m, 0.35F, 12.0);
			for (ServerPlayer p : participants.near()) {
				if (!Participants.eligible(p) || hit.contains(p.getUUID())) continue;
				double d = p.position().distanceTo(m);
				if (d > radius + 0.3 || Math.abs(p.getY() - m.y) > 2.5) continue;
				hit.add(p.getUUID());
				// Full damage at the centre, half at the edge.
				double edge = Mth.clamp((d - 1.5) / Math.max(0.1, radius - 1.5), 0.0, 1.0);
				float dmg = t.starfallDamage() * (float) (1.0 - 0.5 * edge);
				OldestDamage.deal(level, p, OldestDamage.STARFALL, this, dmg);
				Vec3 away = new Vec3(p.getX() - m.x, 0.0, p.getZ() - m.z);
				double l = away.length();
				// A player standing exactly on the mark is only thrown upward.
				throwPlayer(p, (l < 0.001 ? Vec3.ZERO : away.scale(0.45 / l)).add(0, 0.45, 0));
			}
			EmberLightBlock.light(level, BlockPos.containing(m.x, m.y + 0.6, m.z), 1200);
			if (random.nextFloat() < t.emberChance()) {
				ItemEntity ember = new ItemEntity(level, m.x, m.y + 0.4, m.z,
						new ItemStack(SkyKinItems.STAR_EMBER.get()));
				ember.setDeltaMovement(0.0, 0.2, 0.0);
				ember.setPickUpDelay(10);
				level.addFreshEntity(ember);
			}
		}
	}

	/** The highest solid face above the mark (within reach), or null if the sky is clear. */
	@Nullable
	private Vec3 starRoof(ServerLevel level, Vec3 m) {
		Vec3 c = centre();
		double dx = m.x - c.x, dz = m.z - c.z;
		double rr = dx * dx + dz * dz;
		double inner = 44.5;
		// The search ceiling is 16 above the centre plus a sphere of radius 44.5 over it. At the
		// centre that is 60.5 up, flat 16 beyond the sphere, and never more than 30 above the
		// mark.
		double dome = c.y + 16.0 + (rr < inner * inner ? Math.sqrt(inner * inner - rr) : 0.0);
		double top = Math.min(m.y + 30.0, dome);
		// Blocks within 2.2 above the mark never count as a roof.
		if (top <= m.y + 2.2) return null;
		BlockHitResult roof = level.clip(new ClipContext(new Vec3(m.x, top, m.z), m.add(0, 2.2, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return roof.getType() == HitResult.Type.MISS ? null : roof.getLocation();
	}

	// -- ring-sweep --
	private void sweepBegin(ServerLevel level) {
		List<ServerPlayer> ring = new ArrayList<>();
		for (ServerPlayer p : participants.near()) if (Participants.eligible(p) && onRing(p) && !playing(p)) ring.add(p);
		sweepDir = random.nextBoolean() ? 1 : -1;
		float base = ring.isEmpty() ? random.nextFloat() * 360.0F
				: angleOf(ring.get(random.nextInt(ring.size())).position());
		// The sweep starts 8 to 22 degrees behind a ring player along its direction, so it reaches
		// them after a short lead.
		sweepFrom = Mth.positiveModulo(base - sweepDir * (8.0F + random.nextFloat() * 14.0F), 360.0F);
		sweepAt = sweepFrom;
		swept.clear();
		setStrike((byte) 2, packSweep(sweepFrom, sweepDir));
		Vec3 b = bodyCentre(0);
		level.playSound(null, b.x, b.y + 16.0, b.z, OldestSounds.SWEEP_TELL.get(), SoundSource.HOSTILE,
				14.0F, 1.0F);
		for (ServerPlayer p : participants.near()) {
			// The warning goes to everyone on the ring, including players skipped when choosing
			// the target.
			if (onRing(p) && once(p, "sweep", 600L)) {
				p.displayClientMessage(warn("message.binding.oldest.sweep", ChatFormatting.GOLD), true);
			}
		}
	}

}
