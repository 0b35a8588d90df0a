package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.cult.AcolyteEntity;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * The Drowned cult's great boss. By night it roams around its camp and hunts by ear; once woken
 * it fights with a hymn that raises a drowning flood, a lure that draws players in, arms that
 * burst from the ground, a crushing fall and a close lash, and it calls choristers to sing with it.
 * Its health scales with the number of players nearby when it wakes.
 */
public class CantorEntity extends Monster implements CantorTide.Source {

	// Modes (synced)
	public static final byte ROAMING = 0;
	public static final byte HUNTING = 1;
	public static final byte LISTENING = 2;

	/** Base max health; grows with the players nearby (see #scaleForParty). */
	public static final double BASE_HEALTH = 280.0;

	/** +50% of base health per extra player. */
	private static final double PER_PLAYER = 0.5;

	/**
	 * Players within 32 blocks count toward the party, at most 6 of them.
	 */
	private static final double PARTY_REACH = 32.0;
	private static final int PARTY_MOST = 6;
	private static final ResourceLocation PARTY = ResourceLocation.fromNamespaceAndPath("binding", "cantor_party");

	/** The flood's height at the first verse, and how much it rises per verse. */
	public static final float TIDE_FIRST = 2.2F;
	public static final float TIDE_STEP = 1.1F;

	/** The flood's reach, growing with the singers up to a cap. */
	public static final float REACH_BASE = 9.0F;
	public static final float REACH_MOST = 14.0F;

	private static final int MOST_VERSES = 4;
	private static final int DRAIN_FIRST = 4;

	/** Damage dealt by the hymn to someone out of air in the flood. */
	public static final float HYMN_HARM = 2.0F;

	/** Damage (per party share) to the parts that makes it choke on its hymn. */
	private static final float CHOKE_AT = 14.0F;

	public static final double LURE_REACH = 20.0;
	/**
	 * Cosine of the look cone, about 13° either side.
	 */
	public static final double LURE_CONE = 0.974;
	public static final double LURE_PULL = 0.3;
	public static final double LURE_ARRIVE = 3.4;
	private static final float LURE_BREAK = 4.0F;

	public static final double ARMS_REACH = 16.0;
	public static final double ARMS_FIRST = 2.2;
	public static final double ARMS_SPACING = 1.5;
	public static final double ARMS_SPREAD = 26.0;

	public static final double FALL_FROM = 0.6;
	public static final double FALL_TO = 6.2;
	public static final double FALL_HALF = 1.6;
	public static final float FALL_THROUGH = 9.0F;
	public static final float FALL_ARMOURED = 10.0F;

	public static final double LASH_REACH = 3.9;
	public static final double LASH_ARC = 0.45;
	public static final float LASH_THROUGH = 4.0F;
	public static final float LASH_ARMOURED = 5.0F;

	/** Damage multipliers for hitting the throat, the throat while the body is down, and while choking. */
	private static final float THROAT_WORTH = 1.3F;
	private static final float THROAT_DOWN_WORTH = 2.0F;
	private static final float CHOKED_WORTH = 1.5F;

	/** Acolytes kept up for a solo fight, and the most ever. */
	private static final int CHOIR_BASE = 2;
	private static final int CHOIR_MOST = 5;

	/** Roaming radius around the camp, and paces. */
	private static final double ROAM = 24.0;
	private static final double ROAM_PACE = 0.64;
	private static final double SEEK_PACE = 0.81;
	private static final double HUNT_PACE = 1.0;
	private static final double ANGRY_PACE = 1.12;

	/**
	 * Quiet ticks spent listening before it settles, and idle ticks by day before it leaves.
	 */
	private static final int SETTLE_AFTER = 400;
	private static final int DAWN_CALM = 600;

	public static final DustParticleOptions SONG =
			new DustParticleOptions(new Vector3f(0.44F, 0.91F, 0.8F), 1.3F);
	private static final DustParticleOptions WET =
			new DustParticleOptions(new Vector3f(0.1F, 0.22F, 0.24F), 1.6F);

	private static final EntityDataAccessor<Byte> DATA_MODE =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Byte> DATA_ACTION =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Integer> DATA_ACTION_AT =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Byte> DATA_VERSES =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Byte> DATA_DRAIN =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Boolean> DATA_ENRAGED =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.BOOLEAN);
	/** The flood's height and reach, synced to the client (see CantorTide and #getBoundingBoxForCulling). */
	private static final EntityDataAccessor<Float> DATA_TIDE =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_REACH =
			SynchedEntityData.defineId(CantorEntity.class, EntityDataSerializers.FLOAT);

	private final ServerBossEvent boss = new ServerBossEvent(Component.translatable("entity.binding.cantor")
			.withStyle(ChatFormatting.WHITE), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);

	private final CantorHearing.Ears ears = new CantorHearing.Ears();

	private final CantorPart throat;
	private final CantorPart lure;

	@Nullable
	private BlockPos camp;
	@Nullable
	private Vec3 home;
	@Nullable
	private UUID grudge;

	// --- transient ---
	private double roamAngle = Double.NaN;
	@Nullable
	private Vec3 waypoint;
	@Nullable
	private Vec3 investigate;
	private Vec3 lastPlace = Vec3.ZERO;
	private int stuck;
	private int humIn = 60;
	private int investigateFor;
	private int actionTicks;
	private int hymnIn;
	private int callIn;
	private int lureIn;
	private int armsIn;
	private int fallIn;
	private int lashIn;
	private int recover;
	private int repath;
	private int calm;
	private int listening;
	private int lostFor;
	private boolean straightAt;
	private float chokeHurt;

	/** Damage against the lure while it is out; cleared per lure. */
	private float lureHurt;

	/** The health scale set when this fight began (see #scaleForParty). */
	private float partyScale = 1;

	// --- the flood: slewed toward a target so it rises and ebbs ---
	private float tide;
	private float tideTarget;

	/** Headings of the three arm lines, fixed at the tell. */
	private final float[] lines = new float[3];

	/** Where the choristers climb out on this call, picked when it is planned. */
	private final List<Vec3> callSpots = new ArrayList<>();

	/** Players the lure has drawn, and those it has caught, this lure. */
	private final Set<UUID> drawn = new HashSet<>();
	private final Set<UUID> caught = new HashSet<>();
	private final Set<UUID> fought = new HashSet<>();

	private List<AcolyteEntity> choir = List.of();

	/** True until a save says otherwise: only a fresh spawn looks for a nearby camp. */
	private boolean firstSpawn = true;

	/** Whether it shoulders through leaves (hunting) rather than avoiding them. */
	private boolean shoulders;

	// --- client animation ---
	private int actionStart;

	private float roamPose = 1, roamPoseO = 1;
	private float listenPose, listenPoseO;

	/** While set, the boss holds still and performs no moves of its own. */
	public static boolean puppet;

	public CantorEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.throat = new CantorPart(this, (byte) 0, 1.4F, 1.2F);
		this.lure = new CantorPart(this, (byte) 1, 0.9F, 0.9F);
		// reserve ids for the throat and the lure right after the body's
		this.setId(ENTITY_COUNTER.getAndAdd(3) + 1);
		this.xpReward = 50;
		this.getNavigation().setCanFloat(true);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, BASE_HEALTH)
				.add(Attributes.ARMOR, 8)
				.add(Attributes.ARMOR_TOUGHNESS, 2)
				.add(Attributes.ATTACK_DAMAGE, 10)
				.add(Attributes.MOVEMENT_SPEED, 0.26)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1)
				.add(Attributes.FOLLOW_RANGE, 40)
				.add(Attributes.STEP_HEIGHT, 1.25);
	}

	public static boolean checkSpawnRules(EntityType<CantorEntity> type, ServerLevelAccessor level, MobSpawnType spawnType,
			BlockPos pos, RandomSource random) {
		// Never on peaceful, and never from natural spawning or world generation.
		return level.getDifficulty() != Difficulty.PEACEFUL
				&& spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_MODE, ROAMING);
		builder.define(DATA_ACTION, (byte) 0);
		builder.define(DATA_ACTION_AT, 0);
		builder.define(DATA_VERSES, (byte) 0);
		builder.define(DATA_DRAIN, (byte) 0);
		builder.define(DATA_ENRAGED, false);
		builder.define(DATA_TIDE, 0F);
		builder.define(DATA_REACH, REACH_BASE);
	}

	@Override
	protected void registerGoals() {
		// no melee goal: this boss fights on its own clock
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}

	public byte mode() {
		return this.entityData.get(DATA_MODE);
	}

	public byte action() {
		return this.entityData.get(DATA_ACTION);
	}

	public int verses() {
		return this.entityData.get(DATA_VERSES);
	}

	public boolean enraged() {
		return this.entityData.get(DATA_ENRAGED);
	}

	public boolean roaming() {
		return this.mode() == ROAMING;
	}

	public boolean singing() {
		return this.action() == 2;
	}

	public CantorHearing.Ears ears() {
		return this.ears;
	}

	public double hearingRange() {
		// It hears farther once awake: 28 while roaming, 36 otherwise.
		return this.roaming() ? 28.0 : 36.0;
	}

	@Nullable
	public BlockPos camp() {
		return this.camp;
	}

	public void setCamp(@Nullable BlockPos altar) {
		this.camp = altar == null ? null : altar.immutable();
	}

	public void setGrudge(@Nullable UUID player) {
		this.grudge = player;
	}

	@Nullable
	public UUID grudge() {
		return this.grudge;
	}

	/** A one-line read-out of the boss's state, for debugging. */
	public String describe() {
		ServerLevel level = this.level() instanceof ServerLevel s ? s : null;
		return String.format("mode %d action %d (%d t) hp %.1f/%.1f party x%.1f enraged %s tide %.1f reach %.1f drain %d choir %d cooldowns hymn %d call %d lure %d arms %d fall %d lash %d target %s camp %s grudge %s bar %d calm %d hears: %s",
				this.mode(), this.action(), this.actionTicks, this.getHealth(),
				this.getMaxHealth(), this.partyScale, this.enraged(),
				this.tide, this.tideReach(), this.tideDrain(), this.choir.size(), this.hymnIn, this.callIn, this.lureIn,
				this.armsIn, this.fallIn, this.lashIn, this.getTarget() == null ? "none" : this.getTarget().getName().getString(),
				this.camp == null ? "none" : this.camp.toShortString(),
				this.grudge == null ? "none" : this.grudge.toString().substring(0, 8),
				this.boss.getPlayers().size(), this.calm,
				level == null ? "?" : this.ears.describe(level));
	}

	/** Whether the boss hunts this player at all: a living survival player. */
	public boolean hunts(Player player) {
		return player.isAlive() && !player.isCreative() && !player.isSpectator();
	}

	@Override
	public boolean isAlliedTo(Entity entity) {
		return entity instanceof CantorEntity
				|| (entity instanceof CultistEntity c && c.cult() == Cult.DROWNED)
				|| super.isAlliedTo(entity);
	}

	/**
	 * Hits anything living except itself, its allies, and creative or spectator players.
	 */
	private boolean strikes(LivingEntity e) {
		if (e == this || !e.isAlive() || this.isAlliedTo(e)) return false;
		return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
	}

	/** A player made a sound; how much of it reaches the boss falls off with distance. */
	void heardSound(ServerLevel level, Player player, float amount, Vec3 at) {
		if (level != this.level() || !this.isAlive() || !this.hunts(player)) return;
		float f = CantorHearing.falloff(at.distanceTo(this.position()), this.hearingRange());
		if (f > 0) this.ears.hear(player, amount * f, at, level.getGameTime());
	}

	/** A noise with no player to attribute it to. */
	void heardNoise(ServerLevel level, Vec3 at) {
		if (level != this.level() || !this.isAlive()) return;
		if (at.distanceToSqr(this.position()) > this.hearingRange() * this.hearingRange()) return;
		this.ears.noise(at, level.getGameTime());
	}

	/** Players right up against the body are felt, loud or not. */
	private void feel(ServerLevel level) {
		// Every 10 ticks, anyone within 1.3 blocks of the box counts as heard at 6.3.
		if (this.tickCount % 10 != 0) return;
		AABB box = this.getBoundingBox().inflate(1.2999999999999998);
		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box, this::hunts)) {
			this.ears.hear(p, 6.2999997F, p.position(), level.getGameTime());
		}
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		ServerLevel level = (ServerLevel) this.level();
		this.ears.tick();
		this.feel(level);

		// The choir is refreshed every 10 ticks; #tickCall also refreshes it right after a call.
		if (this.tickCount % 10 == 0) this.choir = Choristers.of(level, this);

		if (!this.choir.isEmpty()) {
			Choristers.climb(level, this.choir, this.getTarget());
		}

		if (this.roaming()) {
			if (level.isDay()) { leave(level); return; } // the sun drives it back into the deep
			this.roamStep(level);
		} else {
			this.fightStep(level);
		}

		this.bossBar(level);
	}

	// --- roaming ---

	private void roamStep(ServerLevel level) {
		if (this.action() != 0) this.setAction((byte) 0);
		this.tideTo(0);
		ServerPlayer heard = this.ears.loudest(this, level, this.hearingRange());
		if (heard != null) {
			float loud = this.ears.of(heard);
			// loud enough, or close enough, wakes it outright
			if (loud >= 30.0F || heard.distanceTo(this) <= 7.0) {
				this.wake(level, heard); return;
			}
			Vec3 at = this.ears.lastHeard(heard);
			// A new sound only redirects it when it is more than 2 blocks from the spot already
			// being checked.
			if (at != null && (this.investigate == null || this.investigate.distanceToSqr(at) > 4)) {
				this.investigate = at; this.investigateFor = 200;
				this.playSound(CantorSounds.LISTEN.get(), 1.6F, 0.9F + this.random.nextFloat() * 0.2F);
			}
		} else {
			// a recent noise nobody can be blamed for gets one look
			Vec3 noise = this.ears.noiseSince(level.getGameTime(), 20L);
			if (noise != null) {
				this.investigate = noise; this.investigateFor = 200;
				this.ears.forgetNoise();
			}
		}

		// a grudge: the owed player is stalked, and woken on when close
		Player owed = this.grudge == null ? null : level.getPlayerByUUID(this.grudge);
		// The grudge is ignored while the owed player is offline, not hunted or in another level.
		// Within 14 blocks it wakes on them.
		if (owed != null && (!this.hunts(owed) || owed.level() != level)) owed = null;
		if (owed != null && owed.distanceTo(this) < 14.0) { this.wake(level, owed); return; }

		this.shoulder(owed != null);

		if (puppet) { this.getNavigation().stop(); return; }

		Vec3 to;
		double pace = ROAM_PACE;
		if (this.investigate != null && --this.investigateFor > 0) {
			// Stops within 2 blocks of the spot but keeps looking at it until the 200 ticks run
			// out.
			to = this.investigate.distanceToSqr(this.position()) < 4 ? null : this.investigate;
			this.getLookControl().setLookAt(this.investigate.x, this.investigate.y + 1, this.investigate.z, 10, 10);
		} else if (owed != null) {
			this.investigate = null;
			to = owed.position(); pace = SEEK_PACE;
		} else {
			this.investigate = null;
			to = this.route(level);
		}
		if (to == null) { this.getNavigation().stop(); }
		else if (--this.repath <= 0 || (this.getNavigation().isDone() && this.repath < 15)) {
			this.repath = 20;
			this.getNavigation().moveTo(to.x, to.y, to.z, pace);
		}

		// the slow hum
		if (--this.humIn <= 0) {
			this.humIn = 110 + this.random.nextInt(70);
			level.playSound(null, this.getX(), this.getY() + 2.8, this.getZ(), CantorSounds.HUM.get(),
					SoundSource.HOSTILE, 1.6F, 0.95F + this.random.nextFloat() * 0.1F);
		}
	}

	/** Where it walks while roaming: around its camp, or around its home without one, and back
	 *  toward it when it has strayed too far. */
	@Nullable
	private Vec3 route(ServerLevel level) {
		Vec3 at = this.position();
		Vec3 centre = this.camp != null ? Vec3.atBottomCenterOf(this.camp) : this.home;
		if (centre == null) return null;
		double radius = this.camp != null ? ROAM : 10;

		// Every 400 ticks, moving under 3 blocks since the last check counts as stuck, and any
		// stuck count drops the waypoint.
		if (this.tickCount % 400 == 0) { // has it moved at all since last time
			this.stuck = at.distanceTo(this.lastPlace) < 3 ? this.stuck + 1 : 0;
			this.lastPlace = at;
			if (this.stuck > 0) this.waypoint = null;
		}

		double d = at.subtract(centre).horizontalDistance();
		// Beyond radius + 12 (36 around a camp, 22 around a bare home) it heads back in legs of at
		// most 16 blocks, each ending no closer than the roam radius.
		if (d > radius + 12) { // strayed: head straight back toward the centre
			if (this.waypoint == null || at.distanceTo(this.waypoint) < 4 || this.tickCount % 200 == 0) {
				Vec3 dir = centre.subtract(at).multiply(1, 0, 1).normalize();
				this.waypoint = dryGround(level, at.add(dir.scale(Math.min(16, d - radius))), at);
			}
			return this.waypoint;
		}

		if (Double.isNaN(this.roamAngle)) this.roamAngle = Math.atan2(at.x - centre.x, at.z - centre.z);
		if (this.waypoint == null || at.distanceTo(this.waypoint) < 3 || this.stuck > 0) {
			// 16 steps of π/8 cover the whole circle. Around a camp the waypoints are about 9.4
			// blocks apart (2 × 24 × sin 11.25°).
			for (int i = 0; i < 16; i++) { // walk around the centre, never across it
				// reversed when stuck for a while
				this.roamAngle += (Math.PI / 8) * (this.stuck > 1 ? -1 : 1);
				Vec3 p = dryGround(level,
						centre.add(Math.sin(this.roamAngle) * radius, 0, Math.cos(this.roamAngle) * radius), at);
				if (p != null) { this.waypoint = p; break; }
			}
			// Clamped to 1, so walking the other way needs another stuck check.
			this.stuck = Math.min(this.stuck, 1);
		}
		return this.waypoint;
	}

	/** The surface at a point, or null where that surface is over water deeper than a block. */
	@Nullable
	static Vec3 dryGround(ServerLevel level, Vec3 at, Vec3 near) {
		BlockPos column = BlockPos.containing(at.x, near.y, at.z);
		if (!level.isLoaded(column)) return new Vec3(at.x, near.y, at.z); // unloaded: trust the guess
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
		int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, column.getX(), column.getZ());
		// Motion-blocking height includes fluids and ocean-floor height doesn't, so the difference
		// is the water's depth; one block is allowed.
		if (y - floor > 1) return null;
		return new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
	}

	/** Standable ground near a point (from three above to four below), or null. */
	@Nullable
	private Vec3 groundNear(ServerLevel level, double x, double y, double z) {
		BlockPos column = BlockPos.containing(x, y, z);
		if (!level.isLoaded(column)) return null;
		// Scans from the top so the highest standable spot wins. It needs a sturdy top below and
		// room for feet and head.
		for (int dy = 3; dy >= -4; dy--) {
			BlockPos p = column.above(dy);
			BlockState below = level.getBlockState(p.below());
			if (below.isFaceSturdy(level, p.below(), Direction.UP)
					&& level.getBlockState(p).getCollisionShape(level, p).isEmpty()
					&& level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) {
				return new Vec3(x, p.getY(), z);
			}
		}
		return null;
	}

	/** Wakes it to the hunt. */
	public void wake(ServerLevel level, @Nullable LivingEntity cause) {
		// Only a roaming, living boss wakes; later calls do nothing, so the party scale is set
		// once per fight.
		if (!this.roaming() || this.isDeadOrDying()) return;
		this.entityData.set(DATA_MODE, HUNTING);
		this.getNavigation().stop();
		this.investigate = null;
		this.scaleForParty(level);
		this.begin((byte) 1);
		this.playSound(CantorSounds.START.get(), 3.5F, 1);
		if (cause instanceof Player player && hunts(player)) {
			this.setTarget(player);
			// Raises the waker to 20 if it was below 10, so the first rescan keeps them as the
			// target.
			if (this.ears.of(player) < 10.0F) {
				this.ears.set(player, 20, level.getGameTime());
			}
			player.displayClientMessage(Component.translatable("message.binding.cantor.hears")
					.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
		}

		LivingEntity prey = this.getTarget();
		// set idle Drowned cultists nearby on the prey
		if (prey != null) {
			for (CultistEntity c : level.getEntitiesOfClass(CultistEntity.class,
					this.getBoundingBox().inflate(PARTY_REACH, 12, PARTY_REACH),
					c -> c.cult() == Cult.DROWNED && c.isAlive() && !Choristers.is(c))) {
				// Only cultists with no live target are turned; choristers were left out above.
				if (c.getTarget() == null || !c.getTarget().isAlive()) {
					c.stopChanting();
					c.setTarget(prey);
				}
			}
		}

		// First moves after waking: lash after 10 ticks, fall 20, call 30, arms 70, lure 120, hymn
		// 140. These only count down once the 36-tick start is over.
		this.hymnIn = 140; this.callIn = 30; this.lureIn = 120; this.armsIn = 70; this.fallIn = 20;
		this.lashIn = 10; this.calm = 0; this.lostFor = 0;
		BindingMod.LOGGER.info("[cantor] wakes at {} ({} x{})", this.blockPosition().toShortString(),
				cause == null ? "no one" : cause.getName().getString(), this.partyScale);
	}

	/** Scales max health to the players nearby, keeping the current health share. */
	private void scaleForParty(ServerLevel level) {
		int players = 0;
		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(PARTY_REACH))) {
			if (this.hunts(p) && p.distanceToSqr(this) <= PARTY_REACH * PARTY_REACH) players++;
		}
		// One player gives 1.0, three give 1 + 0.5 × 2 = 2.0, and six or more cap at 1 + 0.5 × 5 =
		// 3.5. Nobody in range counts the same as one player, so the scale never drops below 1.
		this.partyScale = (float) (1 + PER_PLAYER * Math.max(0, Math.min(PARTY_MOST, players) - 1));

		AttributeInstance max = this.getAttribute(Attributes.MAX_HEALTH);
		if (max == null) return;
		// Taken before the modifier changes, so the share of health left carries over: 140/280 at
		// scale 2.0 becomes 280/560.
		float share = this.getHealth() / this.getMaxHealth();
		max.removeModifier(PARTY); // never compounds onto itself
		if (this.partyScale > 1) {
			// The amount is scale − 1 on the base, so scale 2.0 adds 100% of the 280 base, giving
			// 560.
			max.addPermanentModifier(new AttributeModifier(PARTY, this.partyScale - 1,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
		// Never below 1, so rescaling can't kill it outright.
		this.setHealth(Math.max(1, share * this.getMaxHealth()));
	}

	/** Goes back to roaming, releasing its target and its choir. */
	private void settle(ServerLevel level) {
		this.setAction((byte) 0); this.entityData.set(DATA_MODE, ROAMING);
		this.setTarget(null); this.tideTo(0); this.waypoint = null;
		this.boss.removeAllPlayers();
		Choristers.sinkAll(level, this);
		BindingMod.LOGGER.info("[cantor] settles at {}", this.blockPosition().toShortString());
	}

	public void leave(ServerLevel level) {
		Choristers.sinkAll(level, this);
		level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 0.3, this.getZ(), 80, 1.0, 0.3, 1.0, 0.3);
		level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, this.getX(), this.getY() + 0.3, this.getZ(), 40, 0.8, 0.2, 0.8, 0.1);
		level.sendParticles(SONG, this.getX(), this.getY() + 2.5, this.getZ(), 20, 0.8, 1.0, 0.8, 0.02);
		level.playSound(null, this.getX(), this.getY() + 1, this.getZ(), CantorSounds.FADE.get(),
				SoundSource.HOSTILE, 2.5F, 1);
		this.boss.removeAllPlayers();
		BindingMod.LOGGER.info("[cantor] goes back into the deep at {}", this.blockPosition().toShortString());
		this.discard();
	}

	// --- fighting ---

	private void fightStep(ServerLevel level) {
		this.shoulder(true);
		LivingEntity target = this.pickPrey(level);
		boolean hunting = target != null;
		// Counts idle ticks: no target, not recently hurt and no action, with any of those
		// resetting it. By day 600 of them send it away, and the bar hides after 300.
		this.calm = !hunting && this.hurtTime <= 0 && this.action() == 0 ? this.calm + 1 : 0;

		// enrage below half health
		if (!this.enraged() && this.getHealth() < this.getMaxHealth() * 0.5F) {
			this.entityData.set(DATA_ENRAGED, true);
			this.playSound(CantorSounds.START.get(), 3, 0.8F);
			for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(PARTY_REACH), this::hunts)) {
				p.displayClientMessage(Component.translatable("message.binding.cantor.enraged")
						.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), true);
			}
		}

		// Cooldowns and recovery only count down while no action runs, since this returns first.
		if (this.action() != 0) {
			this.tickAction(level, target);
			return;
		}

		this.tideTo(0);

		if (level.isDay() && this.calm >= DAWN_CALM) {
			this.leave(level);
			return;
		}

		if (this.hymnIn > 0) this.hymnIn--;
		if (this.callIn > 0) this.callIn--;
		if (this.lureIn > 0) this.lureIn--;
		if (this.armsIn > 0) this.armsIn--;
		if (this.fallIn > 0) this.fallIn--;
		if (this.lashIn > 0) this.lashIn--;
		if (this.recover > 0) this.recover--;

		if (puppet) {
			this.getNavigation().stop();
			if (target != null) this.getLookControl().setLookAt(target, 20, 20);
			return;
		}

		if (!hunting) { this.listenStep(level); return; }
		if (this.mode() == LISTENING) this.entityData.set(DATA_MODE, HUNTING);
		this.listening = 0;
		this.getLookControl().setLookAt(target, 20, 20);
		// No new move until recovery has run out; until then it only closes in.
		if (this.recover == 0 && this.choose(level, target)) return;
		this.press(target);
	}

	/** Keeps the current target while it is still heard, turning only to a clearly louder player;
	 *  rescans every 5 ticks, and gives up on a silent target after a while. */
	@Nullable
	private LivingEntity pickPrey(ServerLevel level) {
		LivingEntity current = this.getTarget();
		if (current != null && (!current.isAlive() || current.level() != level
				|| (current instanceof Player p && !this.hunts(p))
				|| current.distanceToSqr(this) > 56 * 56)) {
			current = null; this.setTarget(null);
		}

		// Rescans only every 5th tick. lostFor grows by 5 per rescan, so a silent target is kept
		// for 60 ticks.
		if (this.tickCount % 5 != 0) return current;

		ServerPlayer loudest = this.ears.loudest(this, level, this.hearingRange());

		if (current instanceof Player p && this.ears.hears(p)) {
			this.lostFor = 0;
			// Turns only to someone clearly louder: against a target at 20, the other needs more
			// than 31.
			if (loudest != null && loudest != p && this.ears.of(loudest) > this.ears.of(p) * 1.35F + 4) {
				this.turnTo(level, loudest);
			}
			return this.getTarget();
		}

		if (loudest != null) { this.turnTo(level, loudest); return loudest; }

		// silent: keep the target a little longer
		if (current != null && (this.lostFor += 5) < 60) return current;
		// lost: go and search where it was last heard
		if (current != null) {
			Vec3 at = current instanceof Player p2 ? this.ears.lastHeard(p2) : null;
			this.investigate = at != null ? at : current.position();
			this.setTarget(null);
		}
		return null;
	}

	/** Turns the boss, and its idle choir, onto a player. */
	private void turnTo(ServerLevel level, ServerPlayer player) {
		if (this.getTarget() == player) return;
		boolean was = this.getTarget() != null;
		this.setTarget(player); this.lostFor = 0;
		this.playSound(CantorSounds.LISTEN.get(), 2, 0.85F + this.random.nextFloat() * 0.2F);
		player.displayClientMessage(Component.translatable(was ? "message.binding.cantor.turns" : "message.binding.cantor.hears")
				.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
		for (AcolyteEntity a : this.choir) {
			if (a.getTarget() == null || !a.getTarget().isAlive()) a.setTarget(player);
		}
	}

	// --- listening: no one heard, so it walks to noises or stands scanning ---

	private void listenStep(ServerLevel level) {
		if (this.mode() != LISTENING) {
			this.entityData.set(DATA_MODE, LISTENING);
			for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(PARTY_REACH), this::hunts)) {
				p.displayClientMessage(Component.translatable("message.binding.cantor.listens")
						.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
			}
		}

		Vec3 noise = this.ears.noiseSince(level.getGameTime(), 20L);
		if (noise != null) { this.investigate = noise; this.ears.forgetNoise(); }

		if (this.investigate != null && this.investigate.distanceToSqr(this.position()) > 4) {
			if (--this.repath <= 0 || (this.getNavigation().isDone() && this.repath < 10)) {
				this.repath = 15;
				this.getNavigation().moveTo(this.investigate.x, this.investigate.y, this.investigate.z, SEEK_PACE);
			}
		} else {
			this.getNavigation().stop();
			// a slow scanning sweep of the gaze from side to side
			float yaw = this.yBodyRot + 70 * Mth.sin(this.tickCount * 0.04F);
			// Sweeps the gaze 70° either side of the body, one full swing about every 157 ticks
			// (2π / 0.04).
			this.getLookControl().setLookAt(
					this.getX() - Mth.sin(yaw * Mth.DEG_TO_RAD) * 4.0,
					this.getEyeY() - 0.5,
					this.getZ() + Mth.cos(yaw * Mth.DEG_TO_RAD) * 4.0, 5, 10);
		}

		// 400 ticks without a target send it off: at night it goes back to roaming, by day it
		// leaves.
		if (++this.listening >= SETTLE_AFTER) {
			this.listening = 0;
			if (level.isDay()) {
				this.leave(level);
			} else {
				this.settle(level);
			}
		}
	}

	// --- choosing a move ---

	private boolean choose(ServerLevel level, LivingEntity target) {
		double d = Math.sqrt(this.flatDistanceSqr(target));
		// Shortens every cooldown by a quarter; a hymn cooldown of 380–459 becomes 285–344.
		float scale = this.enraged() ? 0.75F : 1; // enraged = shorter cooldowns
		// Above 0.45 (needed for the fall) is about 63° off straight ahead; above 0.3 (for the
		// lash) is about 72°.
		double facing = this.facingDot(target);

		// Moves are tried in order: call, hymn, fall, lash, lure, arms. The first one ready wins.
		if (this.callIn == 0 && this.choir.size() < choirCap() && this.planCall(level, target)) {
			this.begin((byte) 4);
			this.callIn = (int) ((520 + this.random.nextInt(100)) * scale);
			return true;
		}

		// Starts only with someone a block inside its opening reach: 8 blocks solo, 11 with three
		// or more singers.
		if (this.hymnIn == 0 && this.anyoneWithin(level, REACH_BASE + Math.min(3, this.choir.size()) - 1.0)) {
			this.beginHymn(level);
			this.hymnIn = (int) ((380 + this.random.nextInt(80)) * scale);
			return true;
		}

		// --- close ---
		if (this.fallIn == 0 && d < 5.8 + target.getBbWidth() * 0.5 && facing > 0.45) {
			this.beginFall();
			this.fallIn = (int) ((110 + this.random.nextInt(40)) * scale);
			return true;
		}
		if (this.lashIn == 0 && d < LASH_REACH + target.getBbWidth() * 0.5 && facing > 0.3) {
			this.begin((byte) 8);
			this.playSound(CantorSounds.LASH.get(), 2.2F, 0.9F + this.random.nextFloat() * 0.15F);
			this.lashIn = (int) ((50 + this.random.nextInt(24)) * scale);
			return true;
		}

		// --- mid ---
		if (this.lureIn == 0 && d >= 6 && d <= LURE_REACH) {
			this.beginLure();
			this.lureIn = (int) ((280 + this.random.nextInt(80)) * scale);
			return true;
		}

		// --- far ---
		if (this.armsIn == 0 && d >= 4 && d <= ARMS_REACH) {
			this.beginArms(level, target);
			this.armsIn = (int) ((170 + this.random.nextInt(60)) * scale);
			return true;
		}

		return false;
	}

	/** Closes on the target; where no path is found but there is ground the whole way, it walks
	 *  straight at it. */
	private void press(LivingEntity target) {
		double d = Math.sqrt(this.flatDistanceSqr(target));
		double speed = this.enraged() ? ANGRY_PACE : HUNT_PACE;
		if (d > 3) {
			// Repaths every 8 to 11 ticks, or sooner once the path is done.
			if (--this.repath <= 0 || (this.getNavigation().isDone() && this.repath <= 4)) {
				this.repath = 8 + this.random.nextInt(4);
				// A false from moveTo means no path was found; it then walks straight only if
				// groundAhead finds footing all the way.
				this.straightAt = !this.getNavigation().moveTo(target, speed) && this.groundAhead(target.position());
			}
			// Set every tick so the straight walk holds between repaths.
			if (this.straightAt) this.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
		} else {
			this.straightAt = false;
			this.getNavigation().stop();
			this.face(target.position(), 12);
		}
	}

	/** Whether there is solid ground within four blocks below every step of the way to a point. */
	private boolean groundAhead(Vec3 to) {
		Vec3 from = this.position();
		// One sample per block of distance, rounded up.
		int steps = (int) Math.ceil(from.distanceTo(to));
		for (int i = 1; i <= steps; i++) {
			Vec3 p = from.lerp(to, (double) i / steps);
			// Starts half a block below the feet and looks four blocks deeper, five in all.
			BlockPos at = BlockPos.containing(p.x, from.y - 0.5, p.z);
			boolean ground = false;
			for (int dy = 0; dy <= 4 && !ground; dy++) {
				ground = !this.level().getBlockState(at.below(dy)).getCollisionShape(this.level(), at.below(dy)).isEmpty();
			}
			if (!ground) return false;
		}
		return true;
	}

	/** How many acolytes it keeps up: grows with the party and by one when enraged. */
	private int choirCap() {
		// Solo it keeps 2. At party scale 2.0 it keeps 2 + round(1.0 / 0.5) = 4, and enraged adds
		// one more, never past 5.
		return Math.min(CHOIR_MOST, CHOIR_BASE + Math.round((this.partyScale - 1) / (float) PER_PLAYER)
				+ (this.enraged() ? 1 : 0));
	}

	private void begin(byte action) {
		this.setAction(action);
		this.getNavigation().stop();
		this.straightAt = false;
		this.listening = 0;
	}

	/** Switches between avoiding leaves and pushing through them (see #tearLeaves). */
	private void shoulder(boolean on) {
		if (on == this.shoulders) return;
		this.shoulders = on;
		// Malus 4 makes leaves walkable at a cost, while −1 makes them impassable. Zeroing repath
		// forces a new path at once.
		this.setPathfindingMalus(PathType.LEAVES, on ? 4 : -1);
		this.repath = 0;
	}

	// --- actions ---
	// 0 none, 1 start, 2 hymn, 3 choke, 4 call, 5 lure, 6 arms, 7 fall, 8 lash

	private void setAction(byte action) {
		this.entityData.set(DATA_ACTION, action);
		this.entityData.set(DATA_ACTION_AT, (int) this.level().getGameTime());
		this.actionTicks = 0;
	}

	private void end() {
		byte was = this.action();
		this.setAction((byte) 0);
		// Recovery is 4 ticks after the start and 8 after any other action.
		this.recover = was == 1 ? 4 : 8;
	}

	private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
		int t = ++this.actionTicks;
		// Navigation is held stopped on every tick of an action.
		this.getNavigation().stop();

		switch (this.action()) {
			case 1 -> {
				if (target != null && t < 28) this.face(target.position(), 10);
				if (t == 10) {
					level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 2.5, this.getZ(), 60, 1.0, 1.2, 1.0, 0.3);
					level.sendParticles(ParticleTypes.GLOW, this.lurePoint().x, this.lurePoint().y, this.lurePoint().z, 12, 0.3, 0.3, 0.3, 0.05);
				}
				if (t >= 36) {
					this.end();
				}
			}
			case 2 -> this.tickHymn(level, t);
			case 3 -> {
				this.tideTo(0);
				if (t % 6 == 0) {
					level.sendParticles(ParticleTypes.BUBBLE_POP, this.throatPoint().x, this.throatPoint().y,
							this.throatPoint().z, 6, 0.4, 0.3, 0.4, 0.05);
				}
				// Choking lasts 50 ticks while the flood drains.
				if (t >= 50) this.end();
			}
			case 4 -> this.tickCall(level, target, t);
			case 5 -> this.tickLure(level, t);
			case 6 -> this.tickArms(level, t);
			case 7 -> this.tickFall(level, target, t);
			case 8 -> this.tickLash(level, target, t);
			default -> this.end();
		}
	}

	// --- the hymn ---

	/** The flood's reach for a number of singers. */
	private static float reachFor(int singers) {
		return Math.min(REACH_MOST, REACH_BASE + singers);
	}

	private void beginHymn(ServerLevel level) {
		int singers = this.choir.size();
		// No singers give 3 verses and two or more give the cap of 4. Enraged adds one past the
		// cap, so there are at most 5.
		int verses = Math.min(MOST_VERSES, 3 + singers / 2) + (this.enraged() ? 1 : 0);
		this.entityData.set(DATA_VERSES, (byte) verses);
		// Clamped to the choir's most. reachFor itself stops at 14, which five singers already
		// reach (9 + 5).
		this.entityData.set(DATA_REACH, reachFor(Math.min(singers, CHOIR_MOST)));
		this.begin((byte) 2);
		this.chokeHurt = 0;
		this.playSound(CantorSounds.HYMN_TELL.get(), 3.5F, 1);
		Choristers.sing(this.choir, this, CantorMotion.hymnTicks(verses));
	}

	/** A 28-tick tell, then verses of 50 ticks each, then a 16-tick ebb. */
	private void tickHymn(ServerLevel level, int t) {
		int verses = this.verses();

		if (t < 28) {
			if (t % 3 == 1) this.welling(level, this.tideReach());
			return;
		}

		// Tell on ticks 0–27, verse n from 28 + 50n, then a 16-tick ebb after the last verse.
		// Three verses run 28 + 150 + 16 = 194 ticks.
		int into = t - 28;
		int verse = into / 50;
		int at = into % 50;

		if (verse < verses) {
			if (at == 0) {
				// each verse: reach follows the singers, the drain and the flood's height grow
				int singers = Choristers.singing(this.choir, this);
				this.entityData.set(DATA_REACH, reachFor(singers));
				// Drain starts at 4 and rises by one per verse, plus one with three or more
				// singers. The fourth verse with a full choir gives 4 + 3 + 1 = 8.
				this.entityData.set(DATA_DRAIN, (byte) (DRAIN_FIRST + verse + (singers >= 3 ? 1 : 0)));
				// Height is 2.2 at the first verse and 5.5 by the fourth (2.2 + 3 × 1.1).
				this.tideTarget = TIDE_FIRST + verse * TIDE_STEP;
				this.playSound(CantorSounds.VERSE.get(), 4, 1 - verse * 0.03F);
				// Re-times the choristers to what is left of the hymn, counted from this tick.
				Choristers.sing(this.choir, this, CantorMotion.hymnTicks(verses) - t);
				if (verse == 0) {
					for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
							this.getBoundingBox().inflate(this.tideReach() + 4), this::hunts)) {
						p.displayClientMessage(Component.translatable("message.binding.cantor.hymn")
								.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
					}
				}
			} else if (at % 10 == 0) {
				int singers = Choristers.singing(this.choir, this);
				this.entityData.set(DATA_REACH, reachFor(singers)); // losing singers shrinks it mid-verse
			}
			this.tideTo(this.tideTarget);
			// Fires at 10 and 30 into each verse, so every 20 ticks. The 30-tick slowness outlasts
			// the gap to the next pulse.
			if (at % 20 == 10) this.drown(level);
			if (at % 4 == 0) this.surfaceMotes(level);
			return;
		}

		if (into == verses * 50) this.playSound(CantorSounds.EBB.get(), 3, 1);
		this.tideTo(0);
		if (into >= verses * 50 + 16) {
			Choristers.hush(this.choir);
			this.end();
		}
	}

	/** Slews the flood toward its target height so it rises and ebbs rather than popping. */
	private void tideTo(float target) {
		float was = this.tide;
		// Once fully drained and asked to stay drained there is nothing to slew, so the synced
		// value is left untouched.
		if (target <= 0 && this.tide <= 0) return;
		// Rises by 22% of the gap but at least 0.06 a tick, and falls by 25% but at least 0.08,
		// never overshooting. From 0 toward 2.2 the first step is 0.484.
		this.tide = target > this.tide
				? Math.min(target, this.tide + Math.max(0.06F, (target - this.tide) * 0.22F))
				: Math.max(target, this.tide - Math.max(0.08F, (this.tide - target) * 0.25F));
		// Snaps the last sliver to 0 so the flood ends at exactly zero and the early return above
		// takes over.
		if (this.tide < 0.02F) this.tide = 0;
		if (this.tide != was) this.entityData.set(DATA_TIDE, this.tide);
	}

	/** Slows everyone under the flood, and hurts those out of air. */
	private void drown(ServerLevel level) {
		double reach = this.tideReach();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				this.getBoundingBox().inflate(reach, this.tide + 2, reach),
				e -> CantorTide.drowns(e) && e != this)) {
			if (CantorTide.under(this, e) <= 0) continue;
			e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0, false, true, true), this);
			if (e.getAirSupply() <= 0) {
				e.hurt(CantorDamage.source(level, CantorDamage.HYMN, this), HYMN_HARM);
				level.sendParticles(ParticleTypes.BUBBLE, e.getX(), e.getEyeY(), e.getZ(), 8, 0.2, 0.2, 0.2, 0.05);
			}
		}
	}

	/** The hymn breaks off. */
	private void choke(ServerLevel level, @Nullable Entity by) {
		Choristers.hush(this.choir);
		this.setAction((byte) 3);
		this.playSound(CantorSounds.CHOKE.get(), 3.5F, 1);
		// The next hymn waits at least 200 ticks.
		this.hymnIn = Math.max(this.hymnIn, 200);
		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(24))) {
			p.displayClientMessage(Component.translatable("message.binding.cantor.choked")
					.withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC), true);
			// Fires for the player who broke the hymn and for anyone within 16 blocks who has hurt
			// the boss.
			if (p == by || (p.distanceToSqr(this) < 256 && this.fought.contains(p.getUUID()))) {
				ModTriggers.fire(p, "cantor_hymn_broken");
			}
		}
		BindingMod.LOGGER.info("[cantor] chokes on its hymn ({})",
				by == null ? "?" : by.getName().getString());
	}

	// --- the call ---

	/** Picks ground spots, roughly toward the target, where choristers can climb out. */
	private boolean planCall(ServerLevel level, LivingEntity target) {
		this.callSpots.clear();
		// Asks for the room left under the cap, but never more than the cap without its enraged
		// bonus; solo with an empty choir that is 2. At most 24 tries, on a fan of ±126° around
		// the target's direction, 4 to 8.5 blocks out, with spots at least 2 blocks apart.
		int want = Math.min(this.choirCap() - this.choir.size(), CHOIR_BASE + Math.round((this.partyScale - 1) / (float) PER_PLAYER));
		double toward = Math.atan2(target.getX() - this.getX(), target.getZ() - this.getZ());
		for (int tries = 0; tries < 24 && this.callSpots.size() < want; tries++) {
			double a = toward + (this.random.nextDouble() - 0.5) * Math.PI * 1.4;
			double r = 4 + this.random.nextDouble() * 4.5;
			Vec3 spot = this.groundNear(level, this.getX() + Math.sin(a) * r, this.getY(), this.getZ() + Math.cos(a) * r);
			if (spot != null && Choristers.roomAt(level, spot)
					&& !this.callSpots.stream().anyMatch(s -> s.distanceToSqr(spot) < 4)) this.callSpots.add(spot);
		}
		if (this.callSpots.isEmpty()) return false;
		return true;
	}

	/** Three stamps of the staff, then the choristers climb out at the planned spots. */
	private void tickCall(ServerLevel level, @Nullable LivingEntity target, int t) {
		if (target != null && t < 8) this.face(target.position(), 8);

		if (t == 8 || t == 16 || t == 24) {
			// Integer division steps the pitch 0.9, 0.98, 1.06 over the three stamps.
			this.playSound(CantorSounds.THUMP.get(), 3, 0.9F + 0.08F * ((t - 8) / 8));
			Vec3 foot = this.staffFoot();
			BlockState ground = level.getBlockState(BlockPos.containing(foot.x, foot.y - 0.3, foot.z));
			if (!ground.isAir()) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
						foot.x, foot.y + 0.1, foot.z, 24, 0.5, 0.05, 0.5, 0.2);
			}
		}

		// the ground stirs where the choir will climb out
		if (t < 26 && t % 2 == 0) {
			for (Vec3 s : this.callSpots) {
				level.sendParticles(ParticleTypes.BUBBLE_POP, s.x, s.y + 0.1, s.z, 3, 0.4, 0.02, 0.4, 0.02);
				BlockState ground = level.getBlockState(BlockPos.containing(s.x, s.y - 0.3, s.z));
				if (!ground.isAir() && t % 4 == 0) {
					level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
							s.x, s.y + 0.1, s.z, 4, 0.4, 0.02, 0.4, 0.05);
				}
			}
		}
		if (t == 26) {
			this.playSound(CantorSounds.CALL.get(), 3.5F, 1);
			for (Vec3 s : this.callSpots) Choristers.call(level, this, s, target);
			// Refreshed at once, so the new choristers count toward the cap and the hymn.
			this.choir = Choristers.of(level, this);
		}
		if (t >= 40) this.end();
	}

	// --- the lure ---

	private void beginLure() {
		this.begin((byte) 5);
		this.lureHurt = 0;
		this.drawn.clear();
		this.caught.clear();
		this.playSound(CantorSounds.LURE.get(), 3, 1);
	}

	/** A 20-tick tell, then 50 ticks drawing in anyone who looks at the bulb; whoever reached
	 *  the boss by then gets the fall. */
	private void tickLure(ServerLevel level, int t) {
		Vec3 bulb = this.lurePoint();

		if (t < 20) {
			if (t % 2 == 0) level.sendParticles(ParticleTypes.GLOW, bulb.x, bulb.y, bulb.z, 3, 0.35, 0.35, 0.35, 0.02);
			return;
		}

		int draw = t - 20;
		if (draw < 50) {
			if (t % 3 == 0) {
				level.sendParticles(ParticleTypes.GLOW, bulb.x, bulb.y, bulb.z, 2, 0.3, 0.3, 0.3, 0.01);
			}

			Vec3 front = this.frontPoint(2.2);
			for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(LURE_REACH), this::hunts)) {
				// Players already caught are left alone for the rest of this lure.
				if (this.caught.contains(p.getUUID()) || p.distanceToSqr(bulb) > LURE_REACH * LURE_REACH) continue;
				if (!this.looksAtLure(level, p, bulb)) continue;

				// The pull aims at a point 2.2 ahead of the body and is horizontal only.
				Vec3 way = front.subtract(p.position()).multiply(1, 0, 1); // flat pull
				double flat = way.length();
				// Within 3.4 blocks of that point a player counts as caught and is no longer
				// pulled.
				if (flat <= LURE_ARRIVE) { this.caught.add(p.getUUID()); continue; }

				if (this.drawn.add(p.getUUID())) {
					p.displayClientMessage(Component.translatable("message.binding.cantor.drawn")
							.withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), true);
					level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), CantorSounds.DRAWN.get(),
							SoundSource.HOSTILE, 1.4F, 1);
				}
				if (p.isPassenger()) p.stopRiding();
				// A flat 0.3 blocks a tick, whatever the distance.
				Vec3 v = way.scale(LURE_PULL / flat);
				// Keeps the player's own vertical speed but caps it at 0.1, so the pull never
				// lifts anyone.
				p.setDeltaMovement(v.x, Math.min(p.getDeltaMovement().y, 0.1), v.z);
				// Flags the new velocity so it reaches the player's client.
				p.hurtMarked = true;
				// Cleared every tick, so being dragged off a ledge adds no fall damage.
				p.resetFallDistance();
				if (t % 4 == 0) {
					level.sendParticles(SONG, p.getX(), p.getEyeY(), p.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
				}
			}
			return;
		}

		// the nearest caught player gets the fall
		if (draw == 50 && !this.caught.isEmpty()) {
			// Runs on the single tick after the 50-tick draw, and only the caught player closest
			// to the body is chosen.
			Player first = null;
			for (UUID id : this.caught) {
				Player p = level.getPlayerByUUID(id);
				if (p != null && this.hunts(p) && (first == null || p.distanceToSqr(this) < first.distanceToSqr(this))) {
					first = p;
				}
			}
			if (first != null) {
				this.setTarget(first);
				this.beginFall();
				return;
			}
		}

		// With no one caught, or none still hunted, the lure runs its full length.
		if (t >= CantorMotion.lureTicks()) this.end();
	}

	/** Whether the player looks at the bulb with nothing solid in between. */
	private boolean looksAtLure(ServerLevel level, Player player, Vec3 bulb) {
		Vec3 eye = player.getEyePosition();
		Vec3 to = bulb.subtract(eye);
		double dist = to.length();
		// The dot product must exceed 0.974, so the bulb has to be within about 13° of the
		// player's gaze. An eye on top of the bulb does not count.
		if (dist < 0.001 || player.getViewVector(1).dot(to) / dist < LURE_CONE) return false;
		// Fluids are ignored, so water between player and bulb never blocks the look.
		HitResult sight = level.clip(new ClipContext(eye, bulb,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return sight.getType() == HitResult.Type.MISS;
	}

	// --- the arms ---

	/** Three lines fanned out toward the target; a side line swings onto another heard player if there is one. */
	private void beginArms(ServerLevel level, LivingEntity target) {
		this.begin((byte) 6);
		this.playSound(CantorSounds.ARMS_TELL.get(), 3, 1);
		float toward = yawTo(this.position(), target.position());
		this.lines[0] = toward;
		// The side lines start 26° either side of the target.
		this.lines[1] = (float) (toward - ARMS_SPREAD);
		this.lines[2] = (float) (toward + ARMS_SPREAD);
		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
				this.getBoundingBox().inflate(ARMS_REACH), this::hunts)) {
			if (p == target || !this.ears.hears(p) || p.distanceTo(this) > ARMS_REACH) continue;
			float y = yawTo(this.position(), p.position());
			// Only a player more than 12° off the main line moves a side line. The sign picks left
			// or right, and only the first such player is used.
			if (Math.abs(Mth.wrapDegrees(y - toward)) > 12) {
				this.lines[Mth.wrapDegrees(y - toward) < 0 ? 1 : 2] = y;
				break;
			}
		}
	}

	private void tickArms(ServerLevel level, int t) {
		// The 20-tick tell sweeps a front from 2.2 out to 15.31 by tick 19, drawing the last three
		// blocks behind it.
		if (t < 20) {
			// the lines race out across the ground before anything bursts
			double front = ARMS_FIRST + 13.8 * t / 20.0;
			for (float yaw : this.lines) {
				for (double d = Math.max(ARMS_FIRST, front - 3); d <= front; d += 1) {
					Vec3 p = this.along(yaw, d);
					Vec3 g = this.groundNear(level, p.x, this.getY(), p.z);
					if (g != null) {
						level.sendParticles(ParticleTypes.BUBBLE_POP, g.x, g.y + 0.1, g.z, 2, 0.15, 0.02, 0.15, 0.02);
						if (t % 2 == 0) level.sendParticles(ParticleTypes.SPLASH, g.x, g.y + 0.1, g.z, 3, 0.2, 0.02, 0.2, 0.1);
					}
				}
			}
			return;
		}

		// then an arm bursts up along each line every other tick, stepping outward
		int into = t - 20;
		if (into % 2 == 0) {
			// Ring k sits at 2.2 + 1.5k. That makes ten rings, the last at 15.7 on tick 38, since
			// the next (17.2) would pass the reach of 16.
			double d = ARMS_FIRST + (into / 2) * ARMS_SPACING;
			if (d <= ARMS_REACH) {
				for (float yaw : this.lines) {
					Vec3 p = this.along(yaw, d);
					Vec3 g = this.groundNear(level, p.x, this.getY(), p.z);
					if (g != null) level.addFreshEntity(CantorArm.burst(level, this, g, yaw));
				}
				// A sound on every other ring, from the middle line.
				if ((into / 2) % 2 == 0) {
					Vec3 mid = this.along(this.lines[0], d);
					level.playSound(null, mid.x, this.getY(), mid.z, CantorSounds.ARMS.get(),
							SoundSource.HOSTILE, 1.6F, 0.9F + this.random.nextFloat() * 0.2F);
				}
			}
		}
		if (t >= 50) this.end();
	}

	/** Called by an arm that closed on someone. */
	void armTook(LivingEntity held) {
		if (held instanceof ServerPlayer p) {
			p.displayClientMessage(Component.translatable("message.binding.cantor.held")
					.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
		}
	}

	// --- the fall ---

	private void beginFall() {
		this.begin((byte) 7);
		this.playSound(CantorSounds.RISE_UP.get(), 3, 1);
	}

	/** Rises for 24 ticks, crushes the strip ahead, and stays down until tick 62. */
	private void tickFall(ServerLevel level, @Nullable LivingEntity target, int t) {
		if (t < 14 && target != null) this.face(target.position(), 7);

		if (t < 24) {
			if (t % 3 == 0) this.strip(level, 12);
			if (t % 4 == 0) {
				level.sendParticles(ParticleTypes.FALLING_WATER, this.getX(), this.getY() + 3.6, this.getZ(),
						12, 1.0, 0.6, 1.0, 0.0);
			}
			return;
		}

		if (t == 24) this.crush(level);
		if (t >= 62) this.end();
	}

	/** The fall lands on a strip ahead of the body, hurting and shoving whatever is on it. */
	private void crush(ServerLevel level) {
		float yaw = this.getYRot() * Mth.DEG_TO_RAD;
		Vec3 ahead = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 side = new Vec3(ahead.z, 0, -ahead.x);
		this.playSound(CantorSounds.FALL.get(), 4, 0.9F + this.random.nextFloat() * 0.1F);

		// Splash samples land at 1.2, 2.1, … 5.7, six along the strip.
		for (double f = 1.2; f <= FALL_TO; f += 0.9) {
			Vec3 p = this.position().add(ahead.scale(f));
			BlockState state = level.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
			if (!state.isAir()) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
						p.x, p.y + 0.1, p.z, 14, 0.7, 0.1, 0.7, 0.15);
			}
			level.sendParticles(ParticleTypes.SPLASH, p.x, p.y + 0.2, p.z, 16, 0.8, 0.1, 0.8, 0.3);
		}

		AABB area = this.getBoundingBox().inflate(7.2, 1, 7.2);
		for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, area, this::strikes)) {
			Vec3 to = hit.position().subtract(this.position());
			double along = to.x * ahead.x + to.z * ahead.z;
			double across = Math.abs(to.x * side.x + to.z * side.z);
			// The hit zone runs 0.6 to 6.2 ahead and 1.6 to either side, each widened by half the
			// target's width. It spans from one block below the feet to three above.
			if (along < FALL_FROM || along > FALL_TO + hit.getBbWidth() * 0.5 || across > FALL_HALF + hit.getBbWidth() * 0.5
					|| hit.getY() > this.getY() + 3 || hit.getY() + hit.getBbHeight() < this.getY() - 1) {
				continue;
			}
			if (CantorDamage.deal(hit, CantorDamage.CRUSH, FALL_THROUGH, FALL_ARMOURED, this)) {
				hit.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), this);
				hit.setDeltaMovement(hit.getDeltaMovement().add(ahead.x * 0.7, 0.3, ahead.z * 0.7));
				hit.hurtMarked = true;
			}
		}

		// Centred 3 blocks ahead, the middle of the strip.
		CantorShake.around(level, this.position().add(ahead.scale(3)), 14, 0.9F, 14);
	}

	// --- the lash ---

	private void tickLash(ServerLevel level, @Nullable LivingEntity target, int t) {
		if (t < 11 && target != null) this.face(target.position(), 12);
		if (t == 17) this.lash(level);
		if (t >= 28) this.end();
	}

	private void lash(ServerLevel level) {
		float yaw = this.getYRot() * Mth.DEG_TO_RAD;
		Vec3 ahead = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));

		Vec3 mouth = this.position().add(ahead.scale(1.4)).add(0, 1.6, 0);
		level.sendParticles(ParticleTypes.SPLASH, mouth.x, mouth.y, mouth.z, 30, 1.2, 0.4, 1.2, 0.3);

		for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
				this.getBoundingBox().inflate(LASH_REACH, 1, LASH_REACH), this::strikes)) {
			Vec3 to = hit.position().subtract(this.position()).multiply(1, 0, 1);
			double d = to.length();
			if (d > LASH_REACH + hit.getBbWidth() * 0.5) continue;
			// Within 0.5 blocks anyone counts as in front. Farther out, LASH_ARC 0.45 allows about
			// 63° either side.
			if (d > 0.5 && to.dot(ahead) / d < LASH_ARC) continue; // not in front
			if (hit.getY() > this.getY() + 3.2 || hit.getY() + hit.getBbHeight() < this.getY() - 0.5) continue;
			if (CantorDamage.deal(hit, CantorDamage.LASH, LASH_THROUGH, LASH_ARMOURED, this)) {
				CantorDamage.gulp(level, hit);
				hit.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0), this);
				// Pushes straight outward at 0.6. Someone standing on the centre is pushed along
				// the facing instead.
				Vec3 push = d > 0.001 ? to.scale(0.6 / d) : ahead.scale(0.6);
				hit.setDeltaMovement(hit.getDeltaMovement().add(push.x, 0.25, push.z));
				hit.hurtMarked = true;
			}
		}
	}

	// --- commands ---

	/**
	 * Begins a move on demand, skipping the cooldowns and distance checks the fight uses.
	 * Wakes the boss if needed and targets the nearest hunted player if it has no target.
	 * Returns a line describing the result.
	 */
	public String force(String move) {
		if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) return "it can't";
		Player near = level.getNearestPlayer(this.getX(), this.getY(), this.getZ(), 40, e -> e instanceof Player p && this.hunts(p));
		if (this.roaming()) this.wake(level, near);
		if (this.mode() == LISTENING) this.entityData.set(DATA_MODE, HUNTING);
		LivingEntity target = this.getTarget();
		if (target == null && near != null) {
			this.setTarget(near);
			// A forced target is set loud at 40 so the next rescan keeps it.
			this.ears.set(near, 40, level.getGameTime());
			target = near;
		}
		switch (move) {
			case "hymn" -> this.beginHymn(level);
			case "call" -> {
				if (target == null || !this.planCall(level, target)) return "nowhere for its choristers to climb out (it needs a target, and ground)";
				this.begin((byte) 4);
			}
			case "lure" -> this.beginLure();
			case "arms" -> {
				if (target == null) return "nobody to send its arms at (it needs a target)";
				this.beginArms(level, target);
			}
			case "fall" -> this.beginFall();
			case "lash" -> {
				this.begin((byte) 8);
				this.playSound(CantorSounds.LASH.get(), 2.2F, 1);
			}
			case "choke" -> {
				if (!this.singing()) return "it isn't singing";
				this.choke(level, null);
			}
			default -> { return "no such move: " + move; }
		}
		return "it begins: " + move + " (" + this.describe() + ")";
	}

	// --- damage ---

	@Override
	public boolean hurt(DamageSource source, float amount) {
		return this.struck(source, amount, (byte) -1); // the body itself
	}

	boolean hurtPart(byte which, DamageSource source, float amount) {
		// Explosions hurt it only through the body, never through the throat or the lure.
		if (source.is(DamageTypeTags.IS_EXPLOSION)) return false;
		return this.struck(source, amount, which);
	}

	/** Damage to the body (part -1), the throat (0) or the lure (1). */
	private boolean struck(DamageSource source, float amount, byte part) {
		if (this.level().isClientSide || this.isInvulnerableTo(source)) return false;
		// Damage that bypasses invulnerability skips every rule below, multipliers included.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
		if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.IN_WALL)
				|| source.is(DamageTypes.CRAMMING) || source.is(DamageTypeTags.IS_DROWNING)
				|| source.is(DamageTypes.FLY_INTO_WALL)) return false;

		Entity by = source.getEntity();
		// It never takes damage from itself or from Drowned cultists.
		if (by == this || (by instanceof CultistEntity c && c.cult() == Cult.DROWNED)) return false;

		// the throat takes more, and more again while the body is down after the fall
		boolean down = this.action() == 7 && this.actionTicks >= 24 && this.actionTicks < 48;
		// Throat hits count ×1.3, or ×2.0 while the body is down. The lure and the body count ×1.
		float worth = part == 0 ? (down ? THROAT_DOWN_WORTH : THROAT_WORTH) : 1;
		// Choking stacks on top of that, so a throat hit while choking counts 1.3 × 1.5 = 1.95.
		if (this.action() == 3) worth *= CHOKED_WORTH;

		float before = this.getHealth();
		boolean hurt = super.hurt(source, amount * worth);
		if (!hurt) return false;

		if (this.level() instanceof ServerLevel level) {
			float lost = Math.max(0, before - this.getHealth());
			if (by instanceof ServerPlayer p) {
				this.fought.add(p.getUUID());
				// Fires for a player who hurts it while it is after someone else.
				if (!this.roaming() && this.getTarget() instanceof Player prey && prey != p) {
					ModTriggers.fire(p, "cantor_unsung");
				}
				if (part >= 0) {
					Vec3 at = part == 0 ? this.throatPoint() : this.lurePoint();
					level.sendParticles(part == 0 ? ParticleTypes.BUBBLE_POP : ParticleTypes.GLOW,
							at.x, at.y, at.z, 8, 0.3, 0.3, 0.3, 0.05);
				}
			}
			// A hit while roaming only wakes it; the choke and lure checks apply from the next hit
			// on.
			if (this.roaming()) {
				this.wake(level, by instanceof LivingEntity l ? l : null);
				return true;
			}

			boolean real = by != null && !source.is(DamageTypes.THORNS);
			// enough damage to the parts while singing breaks off the hymn
			if (real && part >= 0 && this.singing() && this.actionTicks >= 14) {
				// Takes the larger of health lost and raw amount, so armour can't soak a hit out
				// of the count.
				this.chokeHurt += Math.max(lost, amount);
				if (this.chokeHurt >= CHOKE_AT * this.partyScale) this.choke(level, by);
			}
			// enough damage to the lure while it is out breaks it
			if (real && part == 1 && this.action() == 5
					&& (this.lureHurt += amount) >= LURE_BREAK) {
				this.playSound(CantorSounds.CHOKE.get(), 2, 1.5F);
				for (UUID id : this.drawn) {
					if (level.getPlayerByUUID(id) instanceof ServerPlayer p) {
						p.displayClientMessage(Component.translatable("message.binding.cantor.lure_broken")
								.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
					}
				}
				// The lure breaks on 4 raw damage to it, before any multiplier. Clearing the
				// caught set means nobody gets the fall.
				this.caught.clear();
				this.end();
			}
			return true;
		}
		return hurt;
	}

	/** A player bumping into it while it roams wakes it. */
	@Override
	protected void doPush(Entity entity) {
		super.doPush(entity);
		if (this.level() instanceof ServerLevel level && this.roaming() && entity instanceof Player p && this.hunts(p)) {
			this.wake(level, p);
		}
	}

	// --- parts ---

	@Override
	public void setId(int id) {
		super.setId(id);
		// The parts always sit one and two ids past the body, matching the block reserved in the
		// constructor. The null checks cover any call made before the parts are built.
		if (this.throat != null) this.throat.setId(id + 1);
		if (this.lure != null) this.lure.setId(id + 2);
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return new PartEntity[]{this.throat, this.lure};
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.placeParts();

		// Tears leaves only every 4 ticks, only while shouldering and actually pressed against
		// something.
		if (!this.level().isClientSide && this.isAlive() && this.shoulders && this.horizontalCollision && this.tickCount % 4 == 0) {
			this.tearLeaves();
		}
	}

	/** Breaks the leaves the body is pushing into, where mob griefing allows it. */
	private void tearLeaves() {
		if (!EventHooks.canEntityGrief(this.level(), this)) return;
		AABB box = this.getBoundingBox().inflate(0.2);
		for (BlockPos pos : BlockPos.betweenClosed(
				Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
				Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
			if (this.level().getBlockState(pos).getBlock() instanceof LeavesBlock) {
				this.level().destroyBlock(pos, true, this);
			}
		}
	}

	void placeParts() {
		Vec3 t = this.throatPoint();
		// Each drop is half the second size given to that part's constructor (1.2 → 0.6, 0.9 →
		// 0.45).
		this.throat.place(t.subtract(0, 0.6, 0));
		Vec3 l = this.lurePoint();
		this.lure.place(l.subtract(0, 0.45, 0));
	}

	private float actionTime() {
		// The server uses its own tick count; the client works from the synced start time.
		return this.level().isClientSide ? this.actionTime(0) : this.actionTicks;
	}

	public Vec3 throatPoint() {
		return this.point(0);
	}

	public Vec3 lurePoint() {
		return this.point(1);
	}

	/** Where a part sits right now, from the pose table of the current action. */
	private Vec3 point(int which) {
		float a = this.actionTime();
		float[] table;
		switch (this.action()) {
			case 1 -> table = CantorPoints.START;
			case 2 -> {
				// At least one verse is assumed, so the timeline still has a verse window before a
				// verse count is synced.
				int end = 28 + Math.max(1, this.verses()) * 50;
				if (a < 28) {
					table = CantorPoints.HYMN_TELL;
				} else if (a < end) {
					table = CantorPoints.HYMN_VERSE;
					// The verse pose repeats every 50 ticks.
					a = (a - 28) % 50;
				} else {
					table = CantorPoints.HYMN_EBB;
					a -= end;
				}
			}
			case 3 -> table = CantorPoints.CHOKE;
			case 4 -> table = CantorPoints.CALL;
			case 5 -> table = CantorPoints.LURE;
			case 6 -> table = CantorPoints.ARMS;
			case 7 -> table = CantorPoints.FALL;
			case 8 -> table = CantorPoints.LASH;
			default -> table = this.roaming() ? CantorPoints.ROAMING
					: this.mode() == LISTENING ? CantorPoints.LISTENING : CantorPoints.HUNTING;
		}
		double[] p = new double[3];
		CantorPoints.at(table, a, which, p);
		return this.bodyPoint(p[0], p[1], p[2]);
	}

	/** Where the staff meets the ground. */
	public Vec3 staffFoot() {
		return this.bodyPoint(1.3, 0.1, 1.0);
	}

	/** A body-space point (ahead, up, right of the body) in the world. */
	private Vec3 bodyPoint(double ahead, double up, double right) {
		float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
		// Forward is (−sin, cos) of the body yaw; right is (−cos, −sin).
		double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
		return this.position().add(fx * ahead - fz * right, up, fz * ahead + fx * right);
	}

	// --- the flood, as CantorTide sees it ---

	@Override
	public Level tideLevel() {
		return this.level();
	}

	@Override
	public Vec3 tideCentre() {
		return this.position();
	}

	@Override
	public float tideSurface() {
		return this.entityData.get(DATA_TIDE);
	}

	@Override
	public float tideReach() {
		return this.entityData.get(DATA_REACH);
	}

	@Override
	public boolean tideSpares(LivingEntity entity) {
		return entity == this || !CantorTide.drowns(entity);
	}

	@Override
	public int tideDrain() {
		// At least 1, even before any verse has set it.
		return Math.max(1, this.entityData.get(DATA_DRAIN));
	}

	@Override
	public boolean tideGone() {
		return this.isRemoved() || !this.isAlive();
	}

	private boolean anyoneWithin(ServerLevel level, double range) {
		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(range))) {
			if (this.hunts(p) && this.flatDistanceSqr(p) <= range * range) return true;
		}
		return false;
	}

	private double flatDistanceSqr(Entity e) {
		double dx = e.getX() - this.getX();
		double dz = e.getZ() - this.getZ();
		return dx * dx + dz * dz;
	}

	/** How squarely it faces an entity: 1 straight ahead, -1 straight behind. */
	private double facingDot(Entity e) {
		Vec3 to = e.position().subtract(this.position()).multiply(1, 0, 1);
		double len = to.length();
		if (len < 0.001) return 1;
		float yaw = this.getYRot() * Mth.DEG_TO_RAD;
		return (-Mth.sin(yaw) * to.x + Mth.cos(yaw) * to.z) / len;
	}

	private static float yawTo(Vec3 from, Vec3 to) {
		// Matches the yaw convention of #along, so along(yawTo(a, b), d) points from a toward b.
		return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90;
	}

	/** The point {@code d} blocks out along a heading, at the body's height. */
	private Vec3 along(float yaw, double d) {
		float r = yaw * Mth.DEG_TO_RAD;
		return this.position().add(-Mth.sin(r) * d, 0, Mth.cos(r) * d);
	}

	/** The point {@code d} blocks out in front of it. */
	private Vec3 frontPoint(double d) {
		return this.along(this.getYRot(), d);
	}

	/** Turns body, head and facing toward a point, by at most {@code maxTurn} degrees. */
	private void face(Vec3 at, float maxTurn) {
		double dx = at.x - this.getX();
		double dz = at.z - this.getZ();
		if (dx * dx + dz * dz < 0.0001) return;
		float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
		yaw = Mth.approachDegrees(this.getYRot(), yaw, maxTurn);
		this.setYRot(yaw);
		this.yBodyRot = yaw;
		this.yHeadRot = yaw;
	}

	@Override
	protected float tickHeadTurn(float yRot, float animStep) {
		// during an action the body keeps to its facing
		if (this.action() != 0 && (!this.level().isClientSide || this.action() != 1)) {
			// The server always pins the body to its facing during an action; the client does so
			// too, except during the start.
			this.yBodyRot = this.getYRot();
			return animStep;
		}
		return super.tickHeadTurn(yRot, animStep);
	}

	// --- particles ---

	/** A ring of water welling up: the hymn's tell. {@code r} is its radius. */
	private void welling(ServerLevel level, double r) {
		// Four particles per block of radius, so 36 at the base reach of 9.
		int count = (int) (r * 4.0);
		for (int i = 0; i < count; i++) {
			double a = i * Math.PI * 2 / count + this.random.nextDouble() * 0.05;
			double x = this.getX() + Math.sin(a) * r;
			double z = this.getZ() + Math.cos(a) * r;
			level.sendParticles(ParticleTypes.BUBBLE_POP, x, this.getY() + 0.15, z, 1, 0.05, 0.02, 0.05, 0.02);
			if (i % 3 == 0) {
				level.sendParticles(ParticleTypes.SPLASH, x, this.getY() + 0.15, z, 1, 0.05, 0.02, 0.05, 0.05);
			}
			if (i % 4 == 0) {
				level.sendParticles(SONG, x, this.getY() + 0.3, z, 1, 0.05, 0.05, 0.05, 0.0);
			}
		}
	}

	/** Bubbles rising at random points across the flood. */
	private void surfaceMotes(ServerLevel level) {
		double r = this.tideReach();
		for (int i = 0; i < 6; i++) {
			double a = this.random.nextDouble() * Math.PI * 2;
			// The square root spreads the points evenly by area instead of bunching them at the
			// centre.
			double d = Math.sqrt(this.random.nextDouble()) * r;
			level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP,
					this.getX() + Math.sin(a) * d, this.getY() + 0.3, this.getZ() + Math.cos(a) * d,
					1, 0.05, 0.3, 0.05, 0.1);
		}
	}

	/** Marks the strip ahead that the fall will land on. */
	private void strip(ServerLevel level, int count) {
		float yaw = this.getYRot() * Mth.DEG_TO_RAD;
		double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
		for (int i = 0; i < count; i++) {
			// Spreads the marks from 1.2 to 6.2 ahead; with 12 marks they sit about 0.45 apart.
			double f = 1.2 + 5.000000000000001 * i / (count - 1.0);
			// The random offset across the strip stays within ±1.6, the crush's half-width.
			double s = (this.random.nextDouble() - 0.5) * 2.0 * FALL_HALF;
			double x = this.getX() + fx * f + fz * s;
			double z = this.getZ() + fz * f - fx * s;
			level.sendParticles(WET, x, this.getY() + 0.12, z, 1, 0.02, 0.0, 0.02, 0.0);
			if (i % 3 == 0) {
				level.sendParticles(ParticleTypes.DRIPPING_WATER, x, this.getY() + 0.3, z, 1, 0.1, 0.0, 0.1, 0.0);
			}
		}
	}

	// --- animation + boss bar ---

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if ((DATA_ACTION.equals(key) || DATA_ACTION_AT.equals(key)) && this.level().isClientSide) {
			// work out how far into the action we are, so a late viewer joins it mid-way
			int since = (int) this.level().getGameTime() - this.entityData.get(DATA_ACTION_AT);
			// Clamped to 0–2400 ticks, so a skewed clock can't put the start in the future or more
			// than two minutes back.
			this.actionStart = this.tickCount - Mth.clamp(since, 0, 120 * 20);
		}
	}

	/** The culling box covers the flood while it is up. */
	@Override
	public AABB getBoundingBoxForCulling() {
		float reach = this.tideSurface() > 0 ? this.tideReach() : 0;
		// At least 3.5 in every direction, widened to the flood's reach while it stands.
		return this.getBoundingBox().inflate(Math.max(3.5, reach), 3.5, Math.max(3.5, reach));
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected boolean canRide(Entity vehicle) {
		return false;
	}

	@Override
	public boolean canUsePortal(boolean allowPassengers) {
		return false;
	}

	@Override
	public int getMaxFallDistance() {
		return 4;
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		// Compared against 128 × 128, so the argument is taken as a squared distance: it despawns
		// beyond 128 blocks.
		return distanceToClosestPlayer > 128 * 128;
	}

	@Override
	public float getWalkTargetValue(BlockPos pos, LevelReader level) {
		return 0;
	}

	// --- sounds ---

	@Nullable
	@Override
	protected SoundEvent getAmbientSound() {
		return null; // the hum is played by hand while roaming
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return CantorSounds.HURT.get();
	}

	@Override
	protected SoundEvent getDeathSound() {
		return CantorSounds.DEATH.get();
	}

	@Override
	protected float getSoundVolume() {
		return 2.2F;
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		this.playSound(CantorSounds.STEP.get(), this.roaming() ? 0.8F : 1.1F, 0.85F + this.random.nextFloat() * 0.2F);
	}

	@Override
	protected float nextStep() {
		// A step sound every 1.4 blocks walked.
		return this.moveDist + 1.4F;
	}

	private void bossBar(ServerLevel level) {
		this.boss.setProgress(this.getHealth() / this.getMaxHealth());
		boolean singing = this.singing();
		boolean choking = this.action() == 3;
		BossEvent.BossBarColor colour = choking ? BossEvent.BossBarColor.YELLOW
				: singing ? BossEvent.BossBarColor.BLUE
				: this.enraged() ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.WHITE;
		// Colour follows state, with choking over singing over enraged. The name is rebuilt only
		// when the colour changes.
		if (colour != this.boss.getColor()) {
			this.boss.setColor(colour);
			// the same state in words
			this.boss.setName(choking
					? Component.translatable("boss.binding.cantor.choking", this.getDisplayName()).withStyle(ChatFormatting.YELLOW)
					: singing
					? Component.translatable("boss.binding.cantor.singing", this.getDisplayName()).withStyle(ChatFormatting.AQUA)
					: this.getDisplayName().copy().withStyle(this.enraged() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
		}

		if (this.tickCount % 10 != 0) return;
		// shown while fighting, until it has been calm for a while
		boolean show = !this.roaming() && this.calm < 300;
		// Iterates a copy because players are removed inside the loop. The bar is hidden while
		// roaming and after 300 calm ticks.
		for (ServerPlayer player : List.copyOf(this.boss.getPlayers())) {
			// Players are added within 40 blocks but dropped only past 56 blocks, leaving a
			// gap between joining and leaving the bar.
			if (!show || player.hasDisconnected() || player.level() != level || player.distanceToSqr(this) > 56 * 56) {
				this.boss.removePlayer(player);
			}
		}
		if (show) {
			for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(40))) {
				if (player.distanceToSqr(this) < 40 * 40) this.boss.addPlayer(player);
			}
		}
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.boss.removePlayer(player);
	}

	@Override
	public void setCustomName(@Nullable Component name) {
		super.setCustomName(name);
		this.boss.setName(this.getDisplayName().copy().withStyle(ChatFormatting.WHITE));
	}

	// --- death ---

	@Override
	public void die(DamageSource source) {
		super.die(source);
		if (!this.level().isClientSide && this.dead) {
			this.boss.removeAllPlayers();
			this.setAction((byte) 0);
			this.tide = 0;
			this.entityData.set(DATA_TIDE, 0F);
			if (this.level() instanceof ServerLevel level) {
				for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(64))) {
					if (this.fought.contains(p.getUUID()) || source.getEntity() == p) {
						ModTriggers.fire(p, "cantor_last_verse");
					}
				}
			}
			BindingMod.LOGGER.info("[cantor] dies at {} ({})", this.blockPosition().toShortString(), source.getMsgId());
		}
	}

	/** A long, watery death, ending in a burst after 70 ticks. */
	@Override
	protected void tickDeath() {
		this.deathTime++;
		if (this.level() instanceof ServerLevel level) {
			if (this.deathTime % 4 == 0) {
				level.sendParticles(ParticleTypes.FALLING_WATER, this.getX(), this.getY() + 2.0, this.getZ(),
						6, 1.0, 0.8, 1.0, 0.0);
			}
			// The body lingers 70 ticks before the burst; the removed check makes the burst happen
			// once.
			if (this.deathTime >= 70 && !this.isRemoved()) {
				level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 0.5, this.getZ(),
						120, 1.6, 0.4, 1.6, 0.4);
				level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, this.getX(), this.getY() + 0.3, this.getZ(),
						50, 1.2, 0.2, 1.2, 0.1);
				level.sendParticles(SONG, this.getX(), this.getY() + 1.0, this.getZ(),
						30, 1.2, 0.8, 1.2, 0.03);
				level.broadcastEntityEvent(this, (byte) 60);
				this.remove(Entity.RemovalReason.KILLED);
			}
		}
	}

	// --- spawning ---

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			MobSpawnType spawnType, @Nullable SpawnGroupData data) {
		data = super.finalizeSpawn(level, difficulty, spawnType, data);
		if (this.home == null) this.home = this.position();
		return data;
	}

	@Override
	public void tick() {
		super.tick();
		// Runs on both sides, so client and server agree on whether the flood stands.
		CantorTide.stands(this, this.isAlive() && this.tideSurface() > 0);
		if (this.level().isClientSide) {
			this.roamPoseO = this.roamPose;
			this.roamPose = Mth.approach(this.roamPose, this.roaming() ? 1 : 0, this.roaming() ? 0.03F : 0.1F);
			this.listenPoseO = this.listenPose;
			this.listenPose = Mth.approach(this.listenPose, this.mode() == LISTENING ? 1 : 0, 0.05F);
			// a drip of water off it
			if (this.random.nextInt(3) == 0) {
				double a = this.random.nextDouble() * Math.PI * 2;
				double r = 0.7 + this.random.nextDouble() * 0.4;
				this.level().addParticle(ParticleTypes.DRIPPING_WATER,
						this.getX() + Math.cos(a) * r, this.getY() + 1.0 + this.random.nextDouble() * 2.0,
						this.getZ() + Math.sin(a) * r, 0, 0, 0);
			}
			return;
		}

		// a fresh spawn takes its home where it stands and adopts a nearby Drowned camp
		if (this.tickCount == 1 && this.home == null) {
			this.home = this.position();
		} else if (this.tickCount == 2 && this.firstSpawn && this.camp == null
				&& this.level() instanceof ServerLevel level) {
			// Camp adoption waits until tick 2, after home is fixed, and takes only a Drowned camp
			// within 128 blocks.
			BlockPos near = CampData.get(level).nearest(this.blockPosition(), Cult.DROWNED);
			if (near != null && near.distSqr(this.blockPosition()) < 128 * 128) this.camp = near;
		}
		if (this.isAlive()) CantorHearing.listen(this);
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		super.remove(reason);
		CantorTide.stands(this, false);
		if (!this.level().isClientSide) CantorHearing.stopListening(this);
	}

	// --- persistence ---

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putByte("CantorMode", this.mode());
		if (this.camp != null) tag.put("Camp", NbtUtils.writeBlockPos(this.camp));
		if (this.home != null) {
			tag.putDouble("HomeX", this.home.x);
			tag.putDouble("HomeY", this.home.y);
			tag.putDouble("HomeZ", this.home.z);
		}
		if (this.grudge != null) tag.putUUID("Grudge", this.grudge);
		tag.putBoolean("Enraged", this.enraged());
		tag.putFloat("Party", this.partyScale);
		ListTag list = new ListTag();
		for (UUID id : this.fought) list.add(StringTag.valueOf(id.toString()));
		tag.put("Fought", list);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Any save carrying a mode marks it as not fresh, so a reloaded boss never adopts a camp
		// on its own.
		this.firstSpawn = !tag.contains("CantorMode");
		byte mode = tag.getByte("CantorMode");
		// a boss saved mid-fight comes back listening
		this.entityData.set(DATA_MODE, mode == ROAMING ? ROAMING : LISTENING);
		this.camp = NbtUtils.readBlockPos(tag, "Camp").orElse(null);
		if (tag.contains("HomeX")) {
			this.home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
		}
		this.grudge = tag.hasUUID("Grudge") ? tag.getUUID("Grudge") : null;
		this.entityData.set(DATA_ENRAGED, tag.getBoolean("Enraged"));
		// Kept so the choke threshold and choir cap match the health set when it woke. A save
		// without it counts as 1.
		this.partyScale = tag.contains("Party") ? tag.getFloat("Party") : 1;
		this.fought.clear();
		for (Tag t : tag.getList("Fought", Tag.TAG_STRING)) {
			// Entries that aren't valid UUIDs are skipped.
			try { this.fought.add(UUID.fromString(t.getAsString())); } catch (IllegalArgumentException ignored) {}
		}
	}

	public float roamPose(float partialTick) {
		return Mth.lerp(partialTick, this.roamPoseO, this.roamPose);
	}

	public float listenPose(float partialTick) {
		return Mth.lerp(partialTick, this.listenPoseO, this.listenPose);
	}

	/** Ticks since the current action began, with the partial tick. */
	public float actionTime(float partialTick) {
		return (this.tickCount - this.actionStart) + partialTick;
	}

	/** Drives the pose directly, for showing the boss as a stand-in outside a real fight. */
	public void showAsStandIn(boolean awake, byte action, int into) {
		this.roamPoseO = this.roamPose;
		this.roamPose = Mth.approach(this.roamPose, !awake && action == 0 ? 1 : 0, awake ? 0.1F : 0.03F);
		this.listenPose = 0;
		this.listenPoseO = 0;
		if (this.action() != action) this.entityData.set(DATA_ACTION, action);
		this.actionStart = this.tickCount - into;
	}
}
