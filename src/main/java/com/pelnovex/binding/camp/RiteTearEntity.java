package com.pelnovex.binding.camp;

import com.pelnovex.binding.camp.client.RiteTearHum;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.heart.HeartSounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * A tear in the world opened near a cult's altar by a rite. It grows open over {@link #OPENING}
 * ticks, lets its kin through one at a time on a timer, and once its lifetime runs out it seals and
 * folds away over {@link #CLOSING} ticks. A priest can snap it shut early.
 *
 * <p>Each call to the spawn step brings exactly one mob through, at one chosen spot in front of the
 * tear, nudged forward or up until the mob's box is free of collisions.</p>
 */
public class RiteTearEntity extends Entity {

	/** Blocks across each row of a tear, from the bottom up. */
	private static final int[] ROWS = { 3, 6, 3, 1 };

	/** Height of one row of a tear, in blocks. */
	private static final float CELL = 0.9F;

	/** Blocks between a tear's footprint and the ground it stands on. */
	private static final float LIFT = 0.25F;

	/** Ticks a tear stands before it starts to close. */
	public static final int LIFE = 800;

	/** Ticks a tear spends opening. */
	public static final int OPENING = 30;

	/** Ticks a tear spends folding away once sealed. */
	public static final int CLOSING = 50;

	/** The age at which the first thing steps out. */
	private static final int FIRST = OPENING + 15;

	/** Ticks between things stepping out. */
	private static final int BETWEEN = 90;

	/** Reach of a tear, in blocks. */
	private static final double NEAR = 32.0;

	/**
	 * Game time at opening, masked to 30 bits so it fits a non-negative int. It is synced so
	 * clients can work out the age themselves.
	 */
	private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(RiteTearEntity.class, EntityDataSerializers.INT);

	/**
	 * Synced so that shortening it in snapShut also reaches the client's opening and closing
	 * animation.
	 */
	private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.defineId(RiteTearEntity.class, EntityDataSerializers.INT);

	private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(RiteTearEntity.class, EntityDataSerializers.INT);

	/**
	 * Cult ordinal, stored as a byte; cult() clamps it back into range.
	 */
	private static final EntityDataAccessor<Byte> CULT = SynchedEntityData.defineId(RiteTearEntity.class, EntityDataSerializers.BYTE);

	/** The altar that opened this tear. */
	@Nullable
	private BlockPos altar;

	/**
	 * How many have yet to step out, and how many already have.
	 */
	private int toCome;

	/**
	 * Also the zero-based index of the next arrival, so plan() and pick() count the same way.
	 */
	private int came;

	/**
	 * Set once the tear's lifetime has run out: it lets nothing more through and is discarded
	 * {@link #CLOSING} ticks later.
	 */
	private boolean sealing;

	/** Whether a priest cut the tear off. */
	private boolean snapped;

	public RiteTearEntity(EntityType<? extends RiteTearEntity> type, Level level) {
		super(type, level);
		// With noPhysics set, movement skips block collision, so a tear can stand partly inside
		// blocks.
		this.noPhysics = true;
	}

	/**
	 * Opens a tear on the ground between the focus and an altar, facing along the way from the focus
	 * to the altar, and works out how many will come through it.
	 *
	 * @param cultists the altar's cultists now (more drawn in means more rise)
	 */
	public static void open(ServerLevel level, BlockPos altar, Cult cult, Vec3 focus, int cultists) {
		Vec3 altarCenter = Vec3.upFromBottomCenterOf(altar, 0.0);

		// Stand it between the focus and the altar, on the first clear spot 1.5 to 8 blocks out;
		// if none is clear, 1.5 blocks out anyway.
		Vec3 toAltar = new Vec3(altarCenter.x - focus.x, 0.0, altarCenter.z - focus.z);
		double distance = toAltar.length();
		// Under half a block from the altar the direction is undefined, so it faces north and
		// starts 3 blocks south of the altar.
		Vec3 out = distance < 0.5 ? Vec3.atLowerCornerOf(Direction.NORTH.getNormal()) : toAltar.scale(1.0D / distance);
		Vec3 start = distance < 0.5 ? altarCenter.subtract(out.scale(3.0)) : focus;

		Vec3 spot = null;
		// The last reach is clamped to 1.5..8 and kept 2 blocks short of the altar. At distance 6
		// it tries 1.5, 2.0 … 4.0; at distance 3 or less it tries only 1.5.
		for (double reach = 1.5D; spot == null && reach <= Math.max(1.5D, Math.min(8.0D, distance - 2.0D)); reach += 0.5D) {
			Vec3 candidate = start.add(out.scale(reach));
			Vec3 ground = new Vec3(candidate.x, floor(level, candidate, altar.getY()), candidate.z);
			if (clear(level, ground, out)) {
				spot = ground;
			}
		}
		if (spot == null) {
			Vec3 candidate = start.add(out.scale(1.5D));
			spot = new Vec3(candidate.x, floor(level, candidate, altar.getY()), candidate.z);
		}

		RiteTearEntity tear = new RiteTearEntity(CampEntities.RITE_TEAR.get(), level);
		// Yaw is atan2(-x, z) in degrees, the inverse of Vec3.directionFromRotation, so facing()
		// gives back out.
		tear.moveTo(spot.x, spot.y, spot.z, (float) (Mth.atan2(-out.x, out.z) * 57.295776F), 0.0F);
		// Masked the same way as in age(), so the subtraction there matches.
		tear.entityData.set(BORN, (int) (level.getGameTime() & 0x3FFFFFFF));
		tear.entityData.set(LIFETIME, LIFE);
		tear.entityData.set(SEED, level.random.nextInt());
		tear.entityData.set(CULT, (byte) cult.ordinal());
		tear.altar = altar.immutable();
		// PEACEFUL is caught here because count() treats it like EASY.
		tear.toCome = level.getDifficulty() == Difficulty.PEACEFUL ? 0 : count(cult, level.getDifficulty(), cultists);
		level.addFreshEntity(tear);

		Vec3 centre = tear.center();
		level.playSound(null, centre.x, centre.y, centre.z, HeartSounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 5.0F, pitch(cult));

		// A burst at the moment it tears open.
		level.sendParticles(new DustParticleOptions(colour(cult), 2.2F), centre.x, centre.y, centre.z, 80, 1.6, 1.2, 1.6, 0.12);
		level.sendParticles(tearParticle(cult), centre.x, centre.y, centre.z, 60, 1.4, 1.0, 1.4, 0.30);

		tear.tell(level, Component.translatable("message.binding.camp.tear." + cult.id()).withStyle(textColour(cult), ChatFormatting.ITALIC));
	}

	/** Whether the tear's shape would stand here without touching anything solid. */
	private static boolean clear(ServerLevel level, Vec3 ground, Vec3 out) {
		Vec3 across = new Vec3(-out.z, 0.0, out.x);
		// Height 0.25 + 1.35 = 1.6, the middle of the widest row. Width 6 * 0.9 / 2 - 0.3 = 2.4
		// blocks to each side.
		double height = LIFT + CELL * 1.5;
		double width = ROWS[1] * CELL * 0.5 - 0.3;

		List<Vec3> points = new ArrayList<>();
		// Every 0.8 blocks from 0.65 up to the top of the 3.85-block body.
		for (double up = 0.65; up < LIFT + ROWS.length * CELL; up += 0.8) {
			// Up the middle, over the tear's full height.
			points.add(ground.add(0.0, up, 0.0));
		}
		for (double side = -1.0; side <= 1.0; side += 2.0) {
			for (double reach = 0.5; reach <= 1.0; reach += 0.5) {
				// Out along the widest row, at half and at full reach.
				points.add(ground.add(across.scale(side * width * reach)).add(0.0, height, 0.0));
			}
			// Low, towards the ends of the bottom row.
			points.add(ground.add(across.scale(side * ROWS[0] * CELL * 0.4)).add(0.0, 0.7F, 0.0));
		}
		for (Vec3 point : points) {
			BlockPos block = BlockPos.containing(point);
			if (!level.getBlockState(block).getCollisionShape(level, block).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** Where the ground is, at the level of the altar rather than the bottom of the pit under it. */
	private static double floor(ServerLevel level, Vec3 candidate, int altarY) {
		// Starts half a block above the candidate and walks down at most 10 blocks, never below
		// altarY - 4. For an altar at y 64 the lowest block tested as ground is y 60.
		BlockPos.MutableBlockPos at = BlockPos.containing(candidate.x, candidate.y + 0.5, candidate.z).mutable();
		for (int drop = 0; drop < 10 && at.getY() > altarY - 4; drop++) {
			BlockPos below = at.below();
			// A fluid counts as ground, so a tear over water stands on its surface.
			if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
				|| !level.getFluidState(below).isEmpty()) {
				return at.getY();
			}
			at.move(Direction.DOWN);
		}
		return altarY;
	}

	/**
	 * A tear's horde scales with the difficulty and with how many cultists were caught, clamped.
	 */
	private static int count(Cult cult, Difficulty difficulty, int cultists) {
		// HARD with 4 or more cultists gives WATCHFUL and FLESH_WED 2 + 2 + 2 = 6, and DROWNED 2 +
		// 1 + 1 = 4. EASY with one cultist gives 2 for every cult.
		int difficultyFactor = difficulty == Difficulty.HARD ? 2 : difficulty == Difficulty.NORMAL ? 1 : 0;
		int cultistFactor = Mth.clamp(cultists - 1, 0, 2);
		return switch (cult) {
			case WATCHFUL -> 2 + difficultyFactor + cultistFactor;
			case DROWNED -> 2 + difficultyFactor / 2 + Math.min(1, cultistFactor);
			case FLESH_WED -> 2 + difficultyFactor + cultistFactor;
		};
	}

	// === reading =============================================================

	/** Ticks alive, smoothed across the gap between server ticks. */
	public float age(float partialTick) {
		// Both terms are masked to 30 bits. After a load, BORN is rebuilt from the saved age, so
		// this resumes where it stopped.
		return (int) (level().getGameTime() & 0x3FFFFFFF) - entityData.get(BORN) + partialTick;
	}

	public int seed() {
		return entityData.get(SEED);
	}

	public Cult cult() {
		Cult[] cults = Cult.values();
		// The clamp keeps a bad saved byte, even a negative one, from indexing outside the enum.
		return cults[Mth.clamp(entityData.get(CULT), 0, cults.length - 1)];
	}

	public int lifetime() {
		return entityData.get(LIFETIME);
	}

	/**
	 * How open the tear is: 0 nothing yet, 1 fully open, 0 again as it closes.
	 */
	public float openness(float partialTick) {
		float age = age(partialTick);
		if (age < OPENING) return Mth.clamp(age / OPENING, 0.0F, 1.0F);
		// Before the lifetime ends, (age - lifetime) is negative and the result clamps to 1. With
		// lifetime 800 and age 825 it gives 1 - 25/50 = 0.5.
		return Mth.clamp(1.0F - (age - lifetime()) / (float) CLOSING, 0.0F, 1.0F);
	}

	/** Whether its lifetime has run out and it is folding away. */
	public boolean isSealing(float partialTick) {
		return age(partialTick) > lifetime();
	}

	/** Where in the world the tear is seen: the middle of its body. */
	public Vec3 center() {
		return position().add(0.0, LIFT + ROWS.length * CELL * 0.5, 0.0);
	}

	/** Out of the tear, the way its face points: the horde steps out along this. */
	private Vec3 facing() {
		return Vec3.directionFromRotation(0.0F, this.getYRot());
	}

	// === spawning =============================================================

	@Override
	public void tick() {
		super.tick();
		float age = age(0.0F);
		int life = lifetime();

		if (level().isClientSide) {
			drip(age, life);
			return;
		}

		ServerLevel level = (ServerLevel) level();
		Vec3 centre = center();

		// Checked before the sealing step, so the closing burst and discard happen once, at the
		// end of CLOSING.
		if (age >= life + CLOSING) {
			level.sendParticles(new DustParticleOptions(colour(cult()), 2.0F), centre.x, centre.y, centre.z, 40, 0.8, 0.8, 0.8, 0.05);
			level.sendParticles(tearParticle(cult()), centre.x, centre.y, centre.z, 30, 0.6, 0.6, 0.6, 0.25);
			discard();
			return;
		}

		// This flag is set only on the server; clients use isSealing(), which reads the age.
		if (!sealing && age >= life) {
			sealing = true;
			level.playSound(null, centre.x, centre.y, centre.z, HeartSounds.RIFT_CLOSE.get(), SoundSource.HOSTILE, 3.0F, pitch(cult()));
			// A snapped tear already spoke the priest line, so the sealed line is skipped.
			if (!snapped) {
				tell(level, Component.translatable("message.binding.camp.tear.sealed").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			}
		}

		// One arrival every BETWEEN ticks, starting at FIRST, while any are left to come.
		if (!sealing && toCome > 0 && age >= FIRST + came * BETWEEN) {
			// The slot is spent before the spawn, so an arrival whose id does not resolve is still
			// counted. Arrivals come at ages 45, 135, 225…; the largest horde of 6 ends at 495,
			// well before 800.
			toCome--;
			came++;
			letThrough(level, came - 1);
		}
	}

	/**
	 * Spawns one sinner, in front of the tear, facing the way it faces.
	 * <p>One entity, one chosen position, one spawn call. This method cannot spawn the horde faster than the ticker calls it.</p>
	 */
	private void letThrough(ServerLevel level, int sinner) {
		Cult cult = cult();
		// Throws IllegalStateException if the cult has no kin.
		TearKin.Kin kin = TearKin.pick(cult, sinner, level.random);

		EntityType<?> type = EntityType.byString(kin.id()).orElse(null);
		if (type == null) return;

		Entity entity = type.create(level);
		if (!(entity instanceof Mob mob)) {
			// Not a mob: summon nothing in its place, and do not spawn it.
			if (entity != null) entity.discard();
			return;
		}

		Vec3 facing = facing();
		Vec3 centre = center();
		// Flying kin steps out of the middle of the tear; everything else walks out of the base.
		boolean flies = kin.flies();
		Vec3 spot = flies ? centre.add(facing.scale(0.8)) : position().add(facing.scale(1.2)).add(0.0, 0.05, 0.0);
		spot = room(level, mob, spot, facing);

		// Position comes first, because finalizeMobSpawn reads the local difficulty and the mob's
		// surroundings.
		mob.moveTo(spot.x, spot.y, spot.z, this.getYRot(), 0.0F);
		EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(BlockPos.containing(spot)), MobSpawnType.EVENT, null);

		// They are not bound to the altar the way a guard is: they go for the nearest player.
		Player prey = nearestPrey(level, spot);
		if (prey != null) mob.setTarget(prey);

		// Adds the mob after it is finalized and targeted, so it enters the world fully set up.
		level.addFreshEntityWithPassengers(mob);

		level.sendParticles(new DustParticleOptions(colour(cult), 1.6F), spot.x, spot.y + mob.getBbHeight() * 0.5, spot.z, 30, 0.4, 0.6, 0.4, 0.05);
		level.sendParticles(tearParticle(cult), spot.x, spot.y + mob.getBbHeight() * 0.5, spot.z, 18, 0.4, 0.5, 0.4, 0.20);
		level.playSound(null, spot.x, spot.y, spot.z, HeartSounds.RIFT_PULL.get(), SoundSource.HOSTILE, 1.6F, pitch(cult) * 0.85F);
	}

	/** A spot close to the tear that the mob actually fits in, scanned forward and up; the given spot if none does. */
	private static Vec3 room(ServerLevel level, Mob mob, Vec3 spot, Vec3 facing) {
		// Up to 12 boxes: 0, 0.8, 1.6 and 2.4 blocks forward, and at each reach rising 0, 1, then
		// 2 blocks before moving further out.
		for (int reach = 0; reach <= 3; reach++) {
			for (int rise = 0; rise <= 2; rise++) {
				Vec3 candidate = spot.add(facing.scale(reach * 0.8)).add(0.0, rise, 0.0);
				AABB box = mob.getType().getDimensions().makeBoundingBox(candidate);
				if (level.noCollision(mob, box)) return candidate;
			}
		}
		return spot;
	}

	@Nullable
	private Player nearestPrey(ServerLevel level, Vec3 from) {
		Player best = null;
		// Only players under 32 blocks from the spawn spot; spectators and creative players are
		// never chosen.
		double bestDistance = 32.0 * 32.0;
		for (ServerPlayer player : level.players()) {
			if (player.isSpectator() || player.isCreative()) continue;
			double distance = player.distanceToSqr(from);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}

	// === sealing ==============================================================

	/**
	 * Cuts this tear off: the horde stops coming, and the tear closes now, folding in over
	 * {@link #CLOSING} ticks.
	 */
	public void snapShut(ServerLevel level) {
		if (sealing) return;
		// Close from the age it has reached, but never before it has finished opening.
		int age = (int) age(0.0F);
		// Already past its lifetime: tick() will seal it, and there is nothing to cut short.
		if (age >= lifetime()) return;
		entityData.set(LIFETIME, Math.max(OPENING, age));
		toCome = 0;
		snapped = true;

		tell(level, Component.translatable("message.binding.camp.tear.priest").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
	}

	/** Cuts off every tear within 48 blocks that the given altar opened. */
	public static void sealFor(ServerLevel level, BlockPos altar) {
		// A cube reaching 48 blocks each way from the altar block, not a sphere. Tears with no
		// altar never match.
		for (RiteTearEntity tear : level.getEntitiesOfClass(RiteTearEntity.class, new AABB(altar).inflate(48.0))) {
			if (altar.equals(tear.altar)) tear.snapShut(level);
		}
	}

	// === client ===============================================================

	/**
	 * What falls from the tear's rows. Local particles do not touch the server.
	 */
	private void drip(float age, int life) {
		// Drips only after age 15 and until the lifetime ends.
		if (age < 15.0F || age > life) return;
		RandomSource random = level().random;
		Vec3 facing = facing();
		Vec3 across = new Vec3(-facing.z, 0.0, facing.x);
		Cult cult = cult();

		if (random.nextInt(3) == 0) {
			// Mostly from the bottom row; one time in four from the widest row, outside the bottom row's span.
			int row = random.nextInt(4) == 0 ? 1 : 0;
			float rowWidth = ROWS[row] * CELL * 0.5F;
			float spread = row == 0
				? (random.nextFloat() * 2.0F - 1.0F) * rowWidth
				: (random.nextBoolean() ? 1.0F : -1.0F) * Mth.lerp(random.nextFloat(), ROWS[0] * CELL * 0.5F, rowWidth);
			// Just under the bottom edge of the chosen row.
			double height = getY() + LIFT + row * CELL - 0.05;
			ParticleOptions drop = switch (cult) {
				case WATCHFUL -> ParticleTypes.DRIPPING_OBSIDIAN_TEAR;
				case DROWNED -> ParticleTypes.DRIPPING_WATER;
				case FLESH_WED -> ModParticles.BLOOD_DRIP.get();
			};
			level().addParticle(drop, getX() + across.x * spread, height, getZ() + across.z * spread, 0.0, 0.0, 0.0);
		}

		// What leaks out of the face of the tear.
		if (random.nextInt(10) == 0) {
			Vec3 centre = center();
			level().addParticle(new DustParticleOptions(light(cult), 0.8F),
				centre.x + across.x * (random.nextFloat() - 0.5F) * 4.0,
				centre.y + (random.nextFloat() - 0.5F) * 3.0,
				centre.z + across.z * (random.nextFloat() - 0.5F) * 4.0,
				0.0, 0.02, 0.0);
		}
	}

	/** Spoken only to players within 32 blocks of the altar: a tear is not a broadcast. */
	private void tell(ServerLevel level, Component line) {
		// Tears loaded without an altar speak from their own position.
		Vec3 point = altar != null ? Vec3.atCenterOf(altar) : position();
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(point) < 32.0 * 32.0) player.displayClientMessage(line, false);
		}
	}

	/**
	 * The tint of a tear, by cult.
	 */
	private static Vector3f colour(Cult cult) {
		return switch (cult) {
			case WATCHFUL -> new Vector3f(0.45F, 0.12F, 0.75F);
			case DROWNED -> new Vector3f(0.12F, 0.50F, 0.34F);
			case FLESH_WED -> new Vector3f(0.75F, 0.08F, 0.10F);
		};
	}

	private static Vector3f light(Cult cult) {
		return switch (cult) {
			case WATCHFUL -> new Vector3f(0.80F, 0.60F, 1.00F);
			case DROWNED -> new Vector3f(0.45F, 1.00F, 0.65F);
			case FLESH_WED -> new Vector3f(1.00F, 0.45F, 0.20F);
		};
	}

	private static ParticleOptions tearParticle(Cult cult) {
		return switch (cult) {
			case WATCHFUL -> ParticleTypes.REVERSE_PORTAL;
			case DROWNED -> ParticleTypes.BUBBLE_POP;
			case FLESH_WED -> ModParticles.BLOOD.get();
		};
	}

	/**
	 * How deep the tear's voice is, by cult.
	 */
	private static float pitch(Cult cult) {
		return switch (cult) {
			case WATCHFUL -> 0.7F;
			case DROWNED -> 0.55F;
			case FLESH_WED -> 0.9F;
		};
	}

	private static ChatFormatting textColour(Cult cult) {
		return switch (cult) {
			case WATCHFUL -> ChatFormatting.DARK_PURPLE;
			case DROWNED -> ChatFormatting.DARK_AQUA;
			case FLESH_WED -> ChatFormatting.DARK_RED;
		};
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(BORN, 0);
		builder.define(LIFETIME, LIFE);
		builder.define(SEED, 0);
		builder.define(CULT, (byte) 0);
	}

	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		// Start the client-side hum for this tear.
		if (level().isClientSide) RiteTearHum.start(this);
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isIgnoringBlockTriggers() {
		return true;
	}

	// A tear is fixed in the world, not to be moved by anything
	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distanceSqr) {
		// Seen up to 96 blocks away.
		return distanceSqr < 96.0 * 96.0;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		// The drawn tear is larger than its box, so culling uses a wider box.
		return getBoundingBox().inflate(2.5, 1.5, 2.5);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		long now = level().getGameTime();
		// Rebuilds BORN so age() returns the saved age. With Age 100 and game time 5000, BORN is
		// 4900.
		entityData.set(BORN, (int) (now - tag.getInt("Age") & 0x3FFFFFFF));
		// Tags saved without Life fall back to the full LIFE.
		entityData.set(LIFETIME, tag.contains("Life") ? tag.getInt("Life") : LIFE);
		entityData.set(SEED, tag.getInt("Seed"));
		entityData.set(CULT, tag.getByte("Cult"));

		altar = NbtUtils.readBlockPos(tag, "Altar").orElse(null);
		toCome = tag.getInt("ToCome");
		came = tag.getInt("Came");
		sealing = tag.getBoolean("Sealing");
		snapped = tag.getBoolean("Snapped");
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		// Saves the age rather than the birth time, so the tear's progress does not depend on game
		// time at load.
		tag.putInt("Age", (int) age(0.0F));
		tag.putInt("Life", lifetime());
		tag.putInt("Seed", seed());
		tag.putByte("Cult", entityData.get(CULT));
		if (altar != null) tag.put("Altar", NbtUtils.writeBlockPos(altar));
		tag.putInt("ToCome", toCome);
		tag.putInt("Came", came);
		tag.putBoolean("Sealing", sealing);
		tag.putBoolean("Snapped", snapped);
	}

	/** The rest of the plan, in order: a kin id, or every kin id joined by '|' where the pick is random. */
	public List<String> plan() {
		List<String> ids = new ArrayList<>();
		List<TearKin.Kin> kin = TearKin.of(cult());
		String pool = String.join("|", kin.stream().map(TearKin.Kin::id).toList());
		// Indices start at came, the same numbering pick() receives as sinner.
		for (int i = came; i < came + toCome; i++) {
			// Flesh-wed with only its two crawlers takes turns between them; otherwise the first
			// is the lead and the rest may be any of the kin.
			if (cult() == Cult.FLESH_WED && kin.size() <= 2) {
				ids.add(kin.get(i % kin.size()).id());
			} else {
				ids.add(i == 0 || kin.size() == 1 ? kin.get(0).id() : pool);
			}
		}
		return ids;
	}
}
