/*
 * A boss mob that sleeps while walking a ring round its home, can be woken by players lingering
 * close, and then fights one act at a time, driven from the server tick. Each server tick first
 * regrows shed parts and updates two boss bars, then lets a nightborn one fade by day and a
 * guardian's post take over, and only then runs the current act or counts down rests and picks the
 * next: shake-off, stamp, swat, toll or bell throw, in that priority. Damage lands on the body or
 * on a separate bell part with its own id; bell hits build crack, and a full crack breaks it into
 * action 7, where it takes 2.5 times damage until it rouses one wrath angrier with a great toll.
 * Wrath shortens rests and adds toll strokes and a second thrown bell, while the party count
 * raises max health and the crack needed. Action, crack fraction, wrath, shed bits, strokes and
 * throwing hand are synced, so the client-side looks follow the server.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.spoils.SpoilsHarm;
import com.pelnovex.binding.unwoken.UnwokenAcolyteEntity;
import com.pelnovex.binding.unwoken.UnwokenEntities;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenMagic;
import com.pelnovex.binding.unwoken.great.GuardianPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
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
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * The current act is one synced integer: 0 none, 1 toll, 2 bell throw, 3 shake-off, 4 stamp, 5
 * swat, 6 great toll after rousing, 7 broken, 8 the single toll on waking.
 */
public class CarillonEntity extends UnwokenEntity {

	/**
	 * Base of the party modifier: each extra player adds PARTY_SHARE of this, not of the current
	 * max.
	 */
	public static final double BASE_HEALTH = 300.0;
	/**
	 * awakeSpeed scales this by 10% per wrath, so at wrath 3 it walks at 0.18 × 1.3 = 0.234.
	 */
	public static final double AWAKE_SPEED = 0.18;
	public static final double ASLEEP_SPEED = 0.10;
	/** Players within this count toward the party. */
	public static final double PARTY_RANGE = 48.0;
	/**
	 * With ADD_MULTIPLIED_BASE, each player past the first adds half the base health: a party of 3
	 * gives 300 × (1 + 0.5 × 2) = 600, and the cap of PARTY_MOST gives at most 300 × 3.5 = 1050.
	 */
	private static final double PARTY_SHARE = 0.5;
	private static final int PARTY_MOST = 6;

	/** Share of damage taken on the body. */
	public static final float BODY_WORTH = 0.35f;
	/** Share of damage taken on the bell. */
	public static final float BELL_WORTH = 0.60f;
	/** Share of damage taken while the bell is broken. */
	public static final float BROKEN_WORTH = 2.5f;
	/** Crack that breaks the bell for a lone player. */
	public static final float CRACK_BASE = 120.0f;
	/** Each wrath grown makes the next bell weaker. */
	public static final float CRACK_MEND = 0.85f;
	/**
	 * The cap applies to the raw amount before BELL_WORTH scaling: a 40-damage bell hit costs 24
	 * health but adds only 30 crack.
	 */
	public static final float CRACK_MOST_A_BLOW = 30.0f;
	/** Share of its health lost while broken that rouses it early. */
	public static final float BROKEN_SHARE = 0.22f;

	/** A toll's wave. */
	public static final float TOLL_BLOW = 6.0f;
	/**
	 * Each act's damage is a pair, a blow value and this second value, both handed on unchanged to
	 * TollWave.roll or CarillonDamage.strike.
	 */
	public static final float TOLL_THROUGH = 9.0f;
	/** The great toll's wave. */
	public static final float GREAT_BLOW = 8.0f;
	public static final float GREAT_THROUGH = 11.0f;
	/** The stamp's ring around its foot. */
	public static final float STAMP_BLOW = 8.0f;
	public static final float STAMP_THROUGH = 8.0f;
	/** The swat. */
	public static final float SWAT_BLOW = 9.0f;
	public static final float SWAT_THROUGH = 9.0f;

	/** How far a toll's wave travels. */
	public static final float TOLL_REACH = 14.0f;
	public static final float GREAT_REACH = 18.0f;
	/**
	 * Passed to TollWave.roll for both tolls along with the reach.
	 */
	public static final float WAVE_SPEED = 0.55f;

	/**
	 * The ranges that start an act are a little shorter than the ranges the act then hits: the
	 * stamp starts within 3.8 and strikes to 4.2, the swat starts within 5.0 and strikes to 5.4,
	 * each plus half the target's width, so a target that steps back slightly during the wind-up
	 * can still be struck.
	 */
	private static final double TOLL_RANGE = 13.0;
	private static final double STAMP_RANGE = 3.8;
	private static final double STAMP_RADIUS = 4.2;
	private static final double SWAT_RANGE = 5.0;
	private static final double SWAT_REACH = 5.4;
	/**
	 * Full 3D distance for bell targets; its fallen bells are counted in a box 8 blocks wider than
	 * this.
	 */
	private static final double BELL_RANGE = 28.0;

	/**
	 * The swat turns toward its target by at most this many degrees per tick for the first
	 * SWAT_AIMED ticks, so its aim can shift 24 degrees at most before it locks and strikes at
	 * tick 17.
	 */
	private static final float SWAT_TURN = 3.0f;
	private static final int SWAT_AIMED = 8;
	private static final int MOST_DROP = 4;

	/** Base gaps between acts, in ticks. */
	private static final int TOLL_REST = 200; // 10 s
	/**
	 * end() adds a random spread to each rest and multiplies by WRATH_PACE.
	 */
	private static final int BELL_REST = 170;
	private static final int SHAKE_REST = 500;
	private static final int STAMP_REST = 70; // 3.5 s
	private static final int SWAT_REST = 56; // 2.8 s

	/** Ticks of rest after any act. */
	private static final int RECOVER = 8;

	/** Rest multiplier by wrath. */
	private static final float[] WRATH_PACE = { 1.0f, 0.85f, 0.75f, 0.68f };
	/**
	 * end() clamps wrath into 0..MOST_WRATH and indexes WRATH_PACE with it, so this must stay
	 * below that array's length.
	 */
	public static final int MOST_WRATH = 3;

	/** Most of its shaken sleepers alive at once, and most dropped in one shake. */
	private static final int SHAKEN_MOST = 4;
	private static final int SHAKEN_A_SHAKE = 3;

	/** Ticks before a shed step or a thrown bell grows back. */
	private static final int REGROW_STEP = 600;
	private static final int REGROW_CROWN = 200;

	/** Length of its death. */
	public static final int DEATH_TICKS = 50;

	/** Steps of the stair around its body. */
	public static final int STAIR_STEPS = 8;
	/** Bells on its crown, one per hand. */
	public static final int CROWN_BELLS = 4;

	/**
	 * Id of the single max-health modifier; addOrReplacePermanentModifier swaps it, so recounting
	 * the party never stacks modifiers.
	 */
	private static final ResourceLocation PARTY_ID = ResourceLocation.fromNamespaceAndPath("binding",
			"carillon_party");

	/**
	 * Drives both the server's act logic and the client's looks; isBroken is simply action 7.
	 */
	private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(CarillonEntity.class,
			EntityDataSerializers.INT);
	/** Crack fraction: zero is whole, one is broken. */
	private static final EntityDataAccessor<Float> DATA_CRACK = SynchedEntityData.defineId(CarillonEntity.class,
			EntityDataSerializers.FLOAT);
	/**
	 * Wrath lives only here, 0 to MOST_WRATH; save and load go through this value rather than a
	 * separate field.
	 */
	private static final EntityDataAccessor<Integer> DATA_WRATH = SynchedEntityData.defineId(CarillonEntity.class,
			EntityDataSerializers.INT);
	/** What is gone: the stair's steps and the crown bells, in one bit each. */
	private static final EntityDataAccessor<Integer> DATA_SHED = SynchedEntityData.defineId(CarillonEntity.class,
			EntityDataSerializers.INT);
	/** Strokes in the current toll. */
	private static final EntityDataAccessor<Integer> DATA_STROKES = SynchedEntityData.defineId(CarillonEntity.class,
			EntityDataSerializers.INT);
	/** The hand throwing a bell. */
	private static final EntityDataAccessor<Integer> DATA_HAND = SynchedEntityData.defineId(CarillonEntity.class,
			EntityDataSerializers.INT);

	/**
	 * Takes the entity id right after this one; see setId.
	 */
	private final CarillonBellPart bellPart;
	/**
	 * Health bar, which turns yellow while the bell is broken.
	 */
	private final ServerBossEvent bar = new ServerBossEvent(
			Component.translatable("entity.binding.carillon").withStyle(ChatFormatting.WHITE),
			BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
	/**
	 * Shows the bell's remaining strength, 1 minus the crack fraction, or while broken the time
	 * left before it rouses.
	 */
	private final ServerBossEvent bellBar = new ServerBossEvent(
			Component.translatable("boss.binding.carillon.bell"), BossEvent.BossBarColor.YELLOW,
			BossEvent.BossBarOverlay.NOTCHED_6);

	/**
	 * Ticks into the current act; begin and end reset it to 0 and tickAction pre-increments, so an
	 * act's first tick is 1.
	 */
	private int actionTicks;

	// rests before each act
	private int tollIn = 60;
	private int bellIn = 90;
	private int shakeIn = 240;
	private int stampIn = 20;
	private int swatIn = 20;
	/**
	 * After any act, choose is held off for these ticks while press still walks it toward its
	 * target.
	 */
	private int recover;
	/**
	 * Countdown until press asks the navigation for a new path.
	 */
	private int repath;

	/**
	 * Ticks in a row it has not seemed to be fighting; at 200 the bars hide and a nightborn one
	 * may fade.
	 */
	private int calm;
	/** Ticks each player has stood close while it sleeps. */
	private final Map<UUID, Integer> near = new HashMap<>();

	/** Crack built up on the bell, server side. */
	private float crack;
	/**
	 * Ticks of the broken state left; breakBell sets 140, and reaching 0 rouses it.
	 */
	private int brokenLeft;
	/** Health lost while broken. */
	private float brokenLost;

	/** Players counted toward its health. */
	private int party = 1;
	/**
	 * Set on waking so the first idle tick starts a one-stroke toll, even with no target yet.
	 */
	private boolean wakeToll;
	private boolean nightborn;
	/**
	 * Each of the two health thresholds forces one shake-off; a guardian that settles clears both.
	 */
	private boolean shookAt70;
	private boolean shookAt40;
	@Nullable
	private GuardianPost post;
	/** Regrowth marks per bit: ticks at which it is whole again. */
	private final int[] regrowAt = new int[12];
	/**
	 * UUIDs of acolytes it dropped; shakenAlive prunes those not found in the level or dead, and
	 * the list is saved.
	 */
	private final List<UUID> shaken = new ArrayList<>();
	/**
	 * Players already shown the body-hit hint; cleared when it settles, so each waking hints once
	 * per player.
	 */
	private final Set<UUID> hinted = new HashSet<>();
	/**
	 * Players who hurt it or were hurt by it; on death, those within 64 blocks get the
	 * advancement.
	 */
	private final Set<UUID> fought = new HashSet<>();
	/** Strokes in the current toll. */
	private int strokes = 1;
	/**
	 * True only while super.hurt runs for a bell hit, so getHurtSound picks the crack sound.
	 */
	private boolean bellBlow;

	// client-side showing only
	private int actionClock;
	/**
	 * Starts at -1 so the first tickLooks always records an action change and sets actionClock.
	 */
	private int seenAction = -1;
	private float brokenPose;
	private float brokenPoseO;
	private float crackGlow;
	private float crackGlowO;
	private final float[] grown = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
	private final float[] grownO = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };

	private static final double GUARDIAN_WAKE = 5.0;
	private static final double GUARDIAN_WAKE_SNEAKING = 3.0;
	/**
	 * Home radius given to a guardian by guard.
	 */
	private static final int GUARDIAN_ROUND = 4;

	/**
	 * getAndAdd(2) returns the old counter n and reserves two ids: this becomes n + 1 and the bell
	 * part n + 2. With the counter at 100, it takes 101, the bell 102, and the counter ends at
	 * 102.
	 */
	public CarillonEntity(EntityType<? extends CarillonEntity> type, Level level) {
		super(type, level);
		this.bellPart = new CarillonBellPart(this);
		// two ids: its own, and the one after for its bell
		this.setId(ENTITY_COUNTER.getAndAdd(2) + 1);
		this.xpReward = 50;
		this.bar.setVisible(true);
	}

	/**
	 * Knockback resistance 1.0 cancels vanilla knockback; step height 1.5 lets it walk up full
	 * blocks.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, BASE_HEALTH)
				.add(Attributes.ARMOR, 6.0)
				.add(Attributes.ARMOR_TOUGHNESS, 2.0)
				.add(Attributes.ATTACK_DAMAGE, 8.0)
				.add(Attributes.MOVEMENT_SPEED, AWAKE_SPEED)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.FOLLOW_RANGE, 40.0)
				.add(Attributes.STEP_HEIGHT, 1.5);
	}

	@Override
	protected double sleepSpeed() {
		return ASLEEP_SPEED;
	}

	@Override
	protected double awakeSpeed() {
		return AWAKE_SPEED * (1.0 + 0.10 * wrath());
	}

	@Override
	protected void addFightingGoals() {
		// its walk round its home while asleep
		this.goalSelector.addGoal(4, new WalkRoundGoal());
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_ACTION, 0);
		builder.define(DATA_CRACK, 0.0f);
		builder.define(DATA_WRATH, 0);
		builder.define(DATA_SHED, 0);
		builder.define(DATA_STROKES, 1);
		builder.define(DATA_HAND, 0);
	}

	public int action() {
		return this.entityData.get(DATA_ACTION);
	}

	public float crack() {
		return this.entityData.get(DATA_CRACK);
	}

	public int wrath() {
		return this.entityData.get(DATA_WRATH);
	}

	/**
	 * The broken state is kept only as action 7, with no separate flag.
	 */
	public boolean isBroken() {
		return action() == 7;
	}

	/**
	 * Bits 0 to 7 of the shed mask; bit set means the step is gone.
	 */
	public boolean stepShed(int step) {
		return (this.entityData.get(DATA_SHED) & (1 << step)) != 0;
	}

	/**
	 * Crown bells use bits 8 to 11 of the same mask.
	 */
	public boolean bellThrown(int hand) {
		return (this.entityData.get(DATA_SHED) & (1 << (8 + hand))) != 0;
	}

	public int strokes() {
		return this.entityData.get(DATA_STROKES);
	}

	public int throwingHand() {
		return this.entityData.get(DATA_HAND);
	}

	public CarillonBellPart bellPart() {
		return this.bellPart;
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
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public boolean canUsePortal(boolean allowPassengers) {
		return false;
	}

	// immune to drowsiness, levitation and slowness
	@Override
	public boolean canBeAffected(MobEffectInstance effect) {
		if (effect.is(Drowsy.EFFECT) || effect.is(MobEffects.LEVITATION)
				|| effect.is(MobEffects.MOVEMENT_SLOWDOWN)) {
			return false;
		}
		return super.canBeAffected(effect);
	}

	// no preferred ground to walk to
	@Override
	public float getWalkTargetValue(BlockPos pos, LevelReader level) {
		return 0.0F;
	}

	// a guardian stays in peaceful
	@Override
	protected boolean shouldDespawnInPeaceful() {
		return post == null;
	}

	@Override
	public boolean requiresCustomPersistence() {
		// Stays loaded while awake or while guarding a post.
		return isAwake() || this.post != null || super.requiresCustomPersistence();
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		// Only a sleeping non-guardian despawns, and only beyond 64 blocks from the nearest player
		// (compared squared, 4096).
		return this.post == null && !isAwake() && distanceToClosestPlayer > 64.0 * 64.0;
	}

	// the whole crown and its bell
	@Override
	public AABB getBoundingBoxForCulling() {
		return getBoundingBox().inflate(1.8, 0.8, 1.8);
	}

	/*
	 * The bell is a second part, with the id after its own.
	 */

	@Override
	public void setId(int id) {
		// The bell part follows every id change; the null check covers any call before the part
		// exists.
		super.setId(id);
		if (this.bellPart != null) {
			this.bellPart.setId(id + 1);
		}
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		// A new one-element array on each call.
		return new PartEntity[] { this.bellPart };
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Placed after super.aiStep so the bell part follows this tick's movement.
		this.bellPart.place(this);
	}

	/*
	 * Waking and settling.
	 */

	@Override
	protected void onStart() {
		// Health scaling and timers are server state; the client only sees the synced results.
		if (!(this.level() instanceof ServerLevel)) {
			return;
		}

		// Counted first so the new max health is in place before the fight begins; a smaller party
		// than before lowers max health too.
		partyUp((ServerLevel) this.level());
		this.wakeToll = true;
		this.tollIn = 60;
		// The bell can come after 70 to 109 ticks and the first shake-off after 260 to 379; tollIn
		// is overwritten when the waking toll ends.
		this.bellIn = 70 + this.random.nextInt(40);
		this.shakeIn = 260 + this.random.nextInt(120);
		this.swatIn = 20;
		this.stampIn = 20;
		this.recover = 0;

		this.playSound(CarillonSounds.START.get(), 3.0f, 0.95f + this.random.nextFloat() * 0.1f);
		wakeAround((ServerLevel) this.level(), this.position(), 32.0, this, false);
		if (this.post != null) {
			this.post.reset();
		}

		BindingMod.LOGGER.info("[carillon] wakes at {} (party {}, health {}/{})", blockPosition(), this.party,
				(int) getHealth(), (int) getMaxHealth());
	}

	@Override
	protected void onSettle() {
		// Crack and wrath go back to 0, but the party modifier on max health stays until the next
		// waking.
		setAction(0);
		this.crack = 0.0f;
		this.entityData.set(DATA_CRACK, 0.0f);
		this.entityData.set(DATA_WRATH, 0);
		this.wakeToll = false;
		this.bar.removeAllPlayers();
		this.bellBar.removeAllPlayers();
		this.hinted.clear();
	}

	@Override
	protected boolean maySettle() {
		// Never while an act runs, nor as a guardian, which settles through keepPost instead.
		return action() == 0 && this.post == null && super.maySettle();
	}

	/*
	 * The party.
	 */

	/** Counts the party and raises its health to match, keeping its share of health. */
	private void partyUp(ServerLevel level) {
		// Keeps its health share across the change: at 150 of 300 (0.5) with a party of 3, max
		// becomes 600 and health 300; Math.max keeps health at 1 or more.
		this.party = Mth.clamp(partyNow(level), 1, PARTY_MOST);

		AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
		if (health == null) {
			return;
		}

		float share = getHealth() / getMaxHealth();
		health.addOrReplacePermanentModifier(new AttributeModifier(PARTY_ID, PARTY_SHARE * (this.party - 1),
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		this.setHealth(Math.max(1.0f, share * this.getMaxHealth()));
	}

	private int partyNow(ServerLevel level) {
		// on post, the post decides who counts
		if (this.post != null) {
			// A guardian counts the players its post reports, with the same filter of alive,
			// non-creative, non-spectator.
			return this.post.party(level,
					p -> !p.isSpectator() && !p.isCreative() && p.isAlive());
		}

		int n = 0;
		for (ServerPlayer p : level.players()) {
			// Full 3D distance, so players far above or below are left out.
			if (!p.isSpectator() && !p.isCreative() && p.isAlive()
					&& p.distanceToSqr(this) <= PARTY_RANGE * PARTY_RANGE) {
				n++;
			}
		}
		return n;
	}

	/** Crack that breaks the bell now: more for a party, less with wrath. */
	public float crackMax() {
		// Example: a party of 3 at wrath 2 gives 120 × 2 × 0.85 × 0.85 = 173.4 crack.
		float m = CRACK_BASE * (float) (1.0 + 0.5 * (this.party - 1));
		for (int i = 0; i < wrath(); i++) {
			m *= CRACK_MEND;
		}
		return m;
	}

	/*
	 * The fight.
	 */

	@Override
	protected void customServerAiStep() {
		// The order here matters: regrowth and bars update every tick, fading and the post can end
		// the tick early, and only then does sleep or an act or the choosing of one run.
		super.customServerAiStep();

		if (!(this.level() instanceof ServerLevel level) || isRemoved()) {
			return;
		}

		// a guardian moved off its post leaves
		if (this.post != null && this.post.displaced(this)) {
			// Discards it; nothing after this may run.
			fade(level);
			return;
		}

		regrow();
		bossBars(level);

		if (dawn(level)) {
			return;
		}

		if (keepPost(level)) {
			return;
		}

		if (!isAwake()) {
			// A leftover act is cleared while not awake, except the broken state.
			if (action() != 0 && !isBroken()) {
				setAction(0);
			}

			// players lingering close wake it while it sleeps
			if (state() == 0) {
				feelTheNear(level);
			}
			return;
		}

		// an act runs to its end before anything else
		int action = action();
		if (action != 0) {
			// Keeps it rooted in place for the whole act.
			this.getNavigation().stop();
			tickAction(level, action);
			return;
		}

		// Rests count down only on idle awake ticks, not during acts; 0 means the act is ready.
		if (this.tollIn > 0) {
			this.tollIn--;
		}
		if (this.bellIn > 0) {
			this.bellIn--;
		}
		if (this.shakeIn > 0) {
			this.shakeIn--;
		}
		if (this.stampIn > 0) {
			this.stampIn--;
		}
		if (this.swatIn > 0) {
			this.swatIn--;
		}
		if (this.recover > 0) {
			this.recover--;
		}

		LivingEntity target = getTarget();

		// the first act after waking is a toll
		if (this.wakeToll) {
			this.wakeToll = false;
			beginToll(true);
			return;
		}

		if (target == null || !target.isAlive()) {
			return;
		}

		getLookControl().setLookAt(target, 20.0f, 20.0f);

		// recover holds off only new acts; it still walks at its target while recovering.
		if (this.recover == 0 && choose(level, target)) {
			return;
		}

		press(target);
	}

	/** Players who linger close wake it; a guardian feels them from further off. */
	private void feelTheNear(ServerLevel level) {
		// The search box reaches 2.5 blocks, or 5 for a guardian, past its body in every
		// direction, and a player must also stand horizontally within half its width plus a reach
		// that is shorter when sneaking.
		double half = getBbWidth() * 0.5;
		double below = this.post != null ? 5.0 : 2.5;
		List<Player> close = level.getEntitiesOfClass(Player.class,
				getBoundingBox().inflate(below),
				p -> !p.isSpectator() && !p.isCreative() && p.isAlive());
		// Players who left the box lose their count, so lingering has to be continuous.
		this.near.keySet().removeIf(id -> close.stream().noneMatch(p -> p.getUUID().equals(id)));

		for (Player p : close) {
			double reach = half + (this.post != null ? (p.isShiftKeyDown() ? 3.0 : 5.0)
					: p.isShiftKeyDown() ? 1.5 : 2.5);
			if (flatDistanceSqr(p) > reach * reach || passes(p)) {
				this.near.remove(p.getUUID());
				continue;
			}
			// merge returns the new count, so 20 ticks in a row (one second) close by wakes it
			// aimed at that player, and every count restarts.
			if (this.near.merge(p.getUUID(), 1, Integer::sum) >= 20) {
				this.near.clear();
				startAwake(p, false);
				return;
			}
		}
	}

	/**
	 * Picks the next act, shaking off sleepers first when due. Returns whether an
	 * act began.
	 */
	private boolean choose(ServerLevel level, LivingEntity target) {
		// Priority is shake-off, stamp, swat, toll, then bell; the first that can start wins the
		// tick.
		double d = Math.sqrt(flatDistanceSqr(target));

		float share = getHealth() / getMaxHealth();
		// A forced shake waits while canShake is false, since its flag stays unset until a shake
		// begins.
		boolean shake = (!this.shookAt70 && share < 0.70f) || (!this.shookAt40 && share < 0.40f);
		if ((shake || this.shakeIn == 0) && canShake(level)) {
			// Both flags are set together when one drop passes both thresholds, so 80% falling to
			// 35% in a single step gives one shake, not two.
			if (share < 0.70f) {
				this.shookAt70 = true;
			}
			if (share < 0.40f) {
				this.shookAt40 = true;
			}
			begin(3);
			this.playSound(CarillonSounds.SHAKE.get(), 3.0f, 0.9f + this.random.nextFloat() * 0.2f);
			return true;
		}

		// whoever stands at its feet meets the stamp
		if (this.stampIn == 0 && someoneWithin(level, STAMP_RANGE)) {
			begin(4);
			this.playSound(CarillonSounds.STAMP_TELL.get(), 2.5f, 0.9f + this.random.nextFloat() * 0.15f);
			return true;
		}

		// a target close in front is swatted
		if (this.swatIn == 0 && d < SWAT_RANGE + target.getBbWidth() * 0.5 && inFront(target, 55.0f)
				&& this.getSensing().hasLineOfSight(target)) {
			begin(5);
			this.playSound(CarillonSounds.SWAT.get(), 2.0f, 0.75f + this.random.nextFloat() * 0.1f);
			return true;
		}

		if (this.tollIn == 0 && huntedWithin(level, TOLL_RANGE)) {
			beginToll(false);
			return true;
		}

		if (this.bellIn == 0) {
			if (beginBell(level, target)) {
				return true;
			}
			// A bell that could not start is retried after 20 ticks rather than every tick.
			this.bellIn = 20;
		}

		return false;
	}

	/** Walks at its target. */
	private void press(LivingEntity target) {
		double d = Math.sqrt(flatDistanceSqr(target));
		// Within 2.4 blocks horizontally it stands still and lets its acts do the work.
		if (d < 2.4) {
			this.getNavigation().stop();
			return;
		}

		if (--this.repath <= 0 || this.getNavigation().isDone()) {
			// A new path every 8 to 13 ticks, or sooner once the old one is done.
			this.repath = 8 + this.random.nextInt(6);
			if (!this.getNavigation().moveTo(target, 1.0)) {
				steer(target);
			}
		}

		// with no path, head straight for it
		if (this.getNavigation().isDone()) {
			steer(target);
		}
	}

	/** Heads straight for the target, if there is ground ahead. */
	private void steer(Entity target) {
		// Moves in a straight line only if ground lies under the way 1, 1.5 and 2 blocks ahead, so
		// it does not walk off a drop.
		Vec3 to = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
		if (to.lengthSqr() < 1.0E-4) {
			return;
		}
		Vec3 way = to.normalize();

		for (double ahead = 1.0; ahead <= 2.0; ahead += 0.5) {
			if (!groundBelow(position().add(way.scale(ahead)), 4)) {
				return;
			}
		}
		this.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
	}

	/**
	 * Scans from half a block above its feet down depth + 1 further blocks; with depth 4 that is 6
	 * blocks, a little more than its max fall distance of 4.
	 */
	private boolean groundBelow(Vec3 at, int depth) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int x = Mth.floor(at.x);
		int z = Mth.floor(at.z);
		int top = Mth.floor(getY() + 0.5);
		for (int y = top; y >= top - depth - 1; y--) {
			pos.set(x, y, z);
			if (!this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getMaxFallDistance() {
		return 4;
	}

	/*
	 * Running an act out: begin, pace, hit, end.
	 */

	private void begin(int action) {
		// Stops navigation so the act starts from a standstill.
		setAction(action);
		this.actionTicks = 0;
		this.getNavigation().stop();
	}

	private void setAction(int action) {
		this.entityData.set(DATA_ACTION, action);
	}

	/** Ends an act and sets its next rest, shortened by wrath. */
	private void end(int action) {
		// Example: a toll at wrath 0 rests 200 + 0..59 − 20 = 180 to 239 ticks; at wrath 3 it is
		// scaled by 0.68 to 122 to 162. After the great toll (6) the toll rests 140 × pace and a
		// stamp is due within 10 ticks; any other action gets no new rest.
		float pace = WRATH_PACE[Mth.clamp(wrath(), 0, MOST_WRATH)];
		switch (action) {
			case 1, 8 -> this.tollIn = (int) ((TOLL_REST + this.random.nextInt(60) - 20) * pace);
			case 2 -> this.bellIn = (int) ((BELL_REST + this.random.nextInt(50) - 15) * pace);
			case 3 -> this.shakeIn = (int) ((SHAKE_REST + this.random.nextInt(160)) * pace);
			case 4 -> this.stampIn = (int) ((STAMP_REST + this.random.nextInt(20)) * pace);
			case 5 -> this.swatIn = (int) ((SWAT_REST + this.random.nextInt(20)) * pace);
			case 6 -> {
				this.tollIn = (int) (140 * pace);
				this.stampIn = Math.min(this.stampIn, 10);
			}
			default -> { }
		}
		setAction(0);
		this.actionTicks = 0;
		// Every act is followed by RECOVER ticks before choose may start another.
		this.recover = RECOVER;
	}

	/**
	 * Each hit fires on an exact tick compared with ==, so it lands once per act; each act then
	 * ends itself a set number of ticks later.
	 */
	private void tickAction(ServerLevel level, int action) {
		int t = ++this.actionTicks;
		LivingEntity target = getTarget();

		switch (action) {
			case 1, 8 -> {
				boolean waking = action == 8;

				// it turns toward its target while winding up
				if (target != null && t < 20) {
					face(target.position(), 6.0f);
				}

				for (int s = 0; s < this.strokes; s++) {
					// Stroke and end ticks come from CarillonMotion, keyed by stroke count and by
					// whether this is the waking toll.
					if (t == CarillonMotion.strokeAt(s, this.strokes, waking)) {
						strikeToll(level, false, s);
					}
				}

				if (t >= CarillonMotion.tollEnd(this.strokes, waking)) {
					end(action);
				}
			}
			case 2 -> {
				if (t == 16) {
					// Bells leave the hand at tick 16, the same tick showWork uses to mark the
					// first crown bell thrown.
					throwBells(level);
				}
				if (t >= 26) {
					end(action);
				}
			}
			case 3 -> {
				if (t % 4 == 0) {
					level.sendParticles(ParticleTypes.WHITE_ASH, getX(), getY(0.5), getZ(), 12, 0.9, 1.2, 0.9,
							0.02);
				}
				if (t == 20) {
					shakeOff(level);
				}
				if (t >= 34) {
					end(action);
				}
			}
			case 4 -> {
				if (t == 18) {
					stamp(level);
				}
				if (t >= 32) {
					end(action);
				}
			}
			case 5 -> {
				if (target != null && t <= SWAT_AIMED) {
					face(target.position(), SWAT_TURN);
				}
				if (t == 17) {
					swat(level);
				}
				if (t >= 32) {
					end(action);
				}
			}
			case 6 -> {
				if (t == 22) {
					strikeToll(level, true, 0);
				}
				if (t >= 42) {
					end(action);
				}
			}
			// The broken state has no fixed length here; tickBroken ends it through rouse.
			case 7 -> tickBroken(level);
			// Any unknown action code is ended at once.
			default -> end(action);
		}
	}

	/*
	 * Tolling.
	 */

	private void beginToll(boolean waking) {
		// one stroke on waking, more with wrath
		this.strokes = waking ? 1 : wrath() >= 3 ? 3 : wrath() >= 1 ? 2 : 1;
		// Kept both in the field the server counts with and in synced data for the client; wrath 0
		// gives 1 stroke, 1 or 2 give 2, 3 gives 3.
		this.entityData.set(DATA_STROKES, this.strokes);
		begin(waking ? 8 : 1);
		this.playSound(CarillonSounds.TOLL_TELL.get(), 3.0f, waking ? 0.85f : 1.0f);
	}

	private void strikeToll(ServerLevel level, boolean great, int stroke) {
		float reach = great ? GREAT_REACH : TOLL_REACH;

		TollWave.roll(level, this, reach, WAVE_SPEED,
				great ? GREAT_BLOW : TOLL_BLOW, great ? GREAT_THROUGH : TOLL_THROUGH, great);

		// Each later stroke sounds lower: the third (stroke 2) of an ordinary toll plays at pitch
		// 0.88 to 0.92.
		this.playSound(great ? CarillonSounds.GREAT_TOLL.get() : CarillonSounds.TOLL.get(), great ? 6.0f : 5.0f,
				(great ? 0.9f : 1.0f) - stroke * 0.06f + this.random.nextFloat() * 0.04f);
		Vec3 bell = bellCentre();
		level.sendParticles(ParticleTypes.END_ROD, bell.x, bell.y, bell.z, 18, 0.5, 0.4, 0.5, 0.08);
		level.sendParticles(new DustParticleOptions(UnwokenMagic.PALE, 1.8f), bell.x, bell.y - 0.3, bell.z, 24, 0.9,
				0.5, 0.9, 0.0);

		// its own fallen bells within reach ring with it
		for (FallenBell fallen : level.getEntitiesOfClass(FallenBell.class,
				getBoundingBox().inflate(reach + 4.0))) {
			if (fallen.ownedBy(this)) {
				fallen.resonate(this);
			}
		}

		CarillonShake.around(level, position(), great ? 28.0 : 20.0, great ? 1.0f : 0.7f, great ? 16 : 10);
	}

	/*
	 * Thrown bells.
	 */

	private boolean beginBell(ServerLevel level, LivingEntity target) {
		// Needs a free crown hand, fewer than two of its bells down and someone to aim at; the
		// hand picked is stored in DATA_HAND for the throw.
		if (handFree() < 0) {
			return false;
		}
		// at most two of its bells down at once
		if (bellsDown(level) >= 2) {
			return false;
		}
		// only with someone to throw at
		if (bellTargets(level, target).isEmpty()) {
			return false;
		}
		this.entityData.set(DATA_HAND, handFree());
		begin(2);
		this.playSound(CarillonSounds.BELL_THROW.get(), 2.0f, 1.1f);
		return true;
	}

	/** How many of its thrown bells lie near. */
	private int bellsDown(ServerLevel level) {
		// Its own fallen bells, counted in a box wider than the throwing range.
		return level.getEntitiesOfClass(FallenBell.class, getBoundingBox().inflate(BELL_RANGE + 8.0),
				b -> b.ownedBy(this)).size();
	}

	/** Players it hunts in range: far ones shuffled first, then near ones; else its target. */
	private List<Player> bellTargets(ServerLevel level, LivingEntity target) {
		List<Player> far = new ArrayList<>();
		List<Player> near = new ArrayList<>();
		for (Player p : level.getEntitiesOfClass(Player.class,
				getBoundingBox().inflate(BELL_RANGE, 12.0, BELL_RANGE),
				p -> hunts(p) && p.distanceToSqr(this) <= BELL_RANGE * BELL_RANGE)) {
			(flatDistanceSqr(p) > 5.0 * 5.0 ? far : near).add(p);
		}
		Collections.shuffle(far, new Random(this.random.nextLong()));
		List<Player> out = new ArrayList<>(far);
		out.addAll(near);
		// Its target is the fallback only when it is a player it hunts.
		if (out.isEmpty() && target instanceof Player p && hunts(p)) {
			out.add(p);
		}
		return out;
	}

	/** Throws one bell, or two with wrath. */
	private void throwBells(ServerLevel level) {
		List<Player> targets = bellTargets(level, getTarget());
		if (targets.isEmpty()) {
			return;
		}

		// Two bells from wrath 2 on, but never more than brings it to two down; with two already
		// down none are thrown.
		int bells = Math.min(wrath() >= 2 ? 2 : 1, 2 - bellsDown(level));
		for (int i = 0; i < bells; i++) {
			// The first bell leaves from the hand chosen when the throw began, if still there;
			// shed marks each hand thrown, so handFree then returns another.
			int hand = i == 0 && !bellThrown(throwingHand()) ? throwingHand() : handFree();
			if (hand < 0) {
				break;
			}
			// Index clamped to the last target, so with one target both bells go to them.
			Player at = targets.get(Math.min(i, targets.size() - 1));
			// with a single target, the second bell lands ahead of them
			Vec3 lead = Vec3.ZERO;
			if (i > 0 && targets.size() == 1) {
				Vec3 going = at.getKnownMovement().multiply(1.0, 0.0, 1.0);
				if (going.lengthSqr() < 1.0E-4) {
					// A still target gets a random heading for the lead instead.
					going = Vec3.directionFromRotation(0.0f, this.random.nextFloat() * 360.0f);
				}
				lead = going.normalize().scale(2.2);
			}
			FallenBell.fling(level, this, crownHand(hand), at, lead);
			shed(8 + hand, REGROW_CROWN);
		}

		this.playSound(CarillonSounds.BELL_THROW.get(), 2.5f, 0.9f + this.random.nextFloat() * 0.2f);
	}

	/** An unthrown crown bell, starting from a random hand. */
	private int handFree() {
		// Starts at a random hand and wraps round; -1 when all four are thrown.
		int start = this.random.nextInt(CROWN_BELLS);
		for (int k = 0; k < CROWN_BELLS; k++) {
			int hand = (start + k) % CROWN_BELLS;
			if (!bellThrown(hand)) {
				return hand;
			}
		}
		return -1;
	}

	/** A crown bell's place, one at each corner of the crown. */
	public Vec3 crownHand(int hand) {
		// Hands go 0 (−x, −z), 1 (+x, −z), 2 (+x, +z), 3 (−x, +z) in its own frame, round the four
		// corners 4.72 above its feet.
		double sx = hand == 1 || hand == 2 ? 1.0 : -1.0;
		double sz = hand < 2 ? -1.0 : 1.0;
		return modelToWorld(sx * 0.78, 4.72, sz * 0.78);
	}

	/**
	 * A fixed point above its feet, not turned with the body; bell particles and crack effects
	 * start here.
	 */
	public Vec3 bellCentre() {
		return position().add(0.0, 2.8749999403953552, 0.0);
	}

	/** A point in its own frame, turned with its body, into the world. */
	public Vec3 modelToWorld(double x, double up, double z) {
		float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
		double c = Mth.cos(yaw);
		double s = Mth.sin(yaw);
		double fx = -s;
		double fz = c;
		double rx = -c;
		double rz = -s;
		// At yaw 0 (facing +Z) a model point (x, z) lands at world offset (x, −z): model +Z points
		// behind it and model +X to its left; other yaws rotate that.
		return position().add(-x * rx - z * fx, up, -x * rz - z * fz);
	}

	/*
	 * Shaking down.
	 */

	private boolean canShake(ServerLevel level) {
		// Needs room for more shaken sleepers, at least one step left to drop from, and more than
		// 100 ticks since it was created or loaded.
		return shakenAlive(level) < SHAKEN_MOST && stepsLeft() > 0 && this.tickCount > 100;
	}

	private int stepsLeft() {
		int n = 0;
		for (int k = 0; k < STAIR_STEPS; k++) {
			if (!stepShed(k)) {
				n++;
			}
		}
		return n;
	}

	private int shakenAlive(ServerLevel level) {
		this.shaken.removeIf(id -> {
			Entity e = level.getEntity(id);
			return e == null || !e.isAlive();
		});
		return this.shaken.size();
	}

	/** Drops sleepers from random unshed steps and wakes them. */
	private void shakeOff(ServerLevel level) {
		// Example: with 2 of its sleepers alive, room is min(3, 4 − 2) = 2.
		int room = Math.min(SHAKEN_A_SHAKE, SHAKEN_MOST - shakenAlive(level));
		List<Integer> steps = new ArrayList<>();
		for (int k = 0; k < STAIR_STEPS; k++) {
			if (!stepShed(k)) {
				steps.add(k);
			}
		}
		Collections.shuffle(steps, new Random(this.random.nextLong()));

		int dropped = 0;
		for (int i = 0; i < steps.size() && dropped < room; i++) {
			int step = steps.get(i);
			Vec3 at = stepWorld(step);

			UnwokenAcolyteEntity sleeper = UnwokenEntities.ACOLYTE.get().create(level);
			// A failed create skips the step, which stays in place.
			if (sleeper == null) {
				continue;
			}

			// placed on its step, facing outward
			Vec3 out = at.subtract(position()).multiply(1.0, 0.0, 1.0).normalize();
			float yaw = (float) (Mth.atan2(out.z, out.x) * Mth.RAD_TO_DEG) - 90.0f;
			sleeper.moveTo(at.x, at.y, at.z, yaw, 0.0f);
			sleeper.setYBodyRot(yaw);
			sleeper.setYHeadRot(yaw);
			// Only one fallback spot is tried; it is not checked for collision again.
			if (!level.noCollision(sleeper)) {
				// blocked there: set it a little further out and lower
				sleeper.moveTo(at.x + out.x * 0.6, Math.max(getY(), at.y - 1.0), at.z + out.z * 0.6, yaw, 0.0f);
			}
			EventHooks.finalizeMobSpawn(sleeper, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
					MobSpawnType.MOB_SUMMONED, null);
			// its home just outside the carillon
			sleeper.setHome(BlockPos.containing(at.x + out.x * 2, getY(), at.z + out.z * 2), 3);
			sleeper.setWell(well());
			level.addFreshEntity(sleeper);
			sleeper.setDeltaMovement(out.x * 0.28, 0.12, out.z * 0.28);

			// Staggered so the first wakes after 10 ticks, the second after 15, the third after
			// 20.
			sleeper.startAwakeIn(10 + dropped * 5, false);
			this.shaken.add(sleeper.getUUID());
			shed(step, REGROW_STEP);

			level.sendParticles(ParticleTypes.WHITE_ASH, at.x, at.y + 0.6, at.z, 16, 0.3, 0.4, 0.3, 0.02);
			dropped++;
		}

		BindingMod.LOGGER.info("[carillon] shakes off {} sleepers ({} of its own awake)", dropped,
				this.shaken.size());
	}

	/** A stair step's position in the world: two steps to a side, each higher than the last. */
	public Vec3 stepWorld(int step) {
		// Steps pair up on each side: 0 and 1 on side 0, 2 and 3 on side 1, and so on, at ±5/16
		// along the side; sides 0 to 3 wind round the front, left, back and right of its body.
		int side = step / 2 % 4;
		int slot = step % 2;
		double u = (-5.0 + 10.0 * slot) / 16.0;

		double out = 0.96875;
		double x;
		double z;
		switch (side) {
			case 0 -> {
				x = u;
				z = -out;
			}
			case 1 -> {
				x = out;
				z = u;
			}
			case 2 -> {
				x = -u;
				z = out;
			}
			default -> {
				x = -out;
				z = -u;
			}
		}
		// Each step rises 2.2/16 of a block: step 0 sits at 0.89375 above its feet, step 7 at
		// 1.85625.
		double up = (24.0 - (6.5 - step * 2.2)) / 16.0 - 0.2;
		return modelToWorld(x, up, z);
	}

	/*
	 * Shed steps and thrown bells, and their regrowth.
	 */

	private void shed(int bit, int ticks) {
		// Sets the bit in the synced mask, which the client shows as an instant loss, and marks
		// when it grows back.
		this.entityData.set(DATA_SHED, this.entityData.get(DATA_SHED) | (1 << bit));
		this.regrowAt[bit] = this.tickCount + ticks;
	}

	/**
	 * Server side, a bit clears once its regrowth tick is reached; the client then grows the part
	 * back gradually in tickLooks.
	 */
	private void regrow() {
		int shed = this.entityData.get(DATA_SHED);
		if (shed == 0) {
			return;
		}
		int now = shed;
		for (int bit = 0; bit < this.regrowAt.length; bit++) {
			if ((now & (1 << bit)) != 0 && this.tickCount >= this.regrowAt[bit]) {
				now &= ~(1 << bit);
			}
		}
		if (now != shed) {
			this.entityData.set(DATA_SHED, now);
		}
	}

	/*
	 * The stamp: the answer to what stands at its feet.
	 */

	private void stamp(ServerLevel level) {
		this.playSound(CarillonSounds.STAMP.get(), 3.0f, 0.85f + this.random.nextFloat() * 0.15f);

		// Dust uses the block under its feet; over air there is none.
		BlockPos ground = blockPosition().below();
		BlockState state = level.getBlockState(ground);
		for (int i = 0; i < 24; i++) {
			double a = i * Math.PI * 2.0 / 24.0;
			double r = 1.4 + this.random.nextDouble() * 2.4;
			if (!state.isAir()) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
						getX() + Math.sin(a) * r, getY() + 0.1, getZ() + Math.cos(a) * r, 3, 0.2, 0.05, 0.2, 0.15);
			}
		}
		level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.2, getZ(), 2, 1.0, 0.0, 1.0, 0.0);

		// The query box is a square; the horizontal distance check below turns it into a ring that
		// counts the target's half-width.
		for (LivingEntity hit : nearby(level, STAMP_RADIUS, 1.0, 2.5)) {
			Vec3 away = awayFrom(hit);
			double d = Math.sqrt(flatDistanceSqr(hit));
			if (d > STAMP_RADIUS + hit.getBbWidth() * 0.5) {
				continue;
			}
			harm(level, hit, CarillonDamage.BLOW, STAMP_BLOW, STAMP_THROUGH);
			fling(hit, away.scale(0.95), 0.55);
			if (this.post != null) {
				// A guardian's post is told of each one it hits.
				this.post.holdLow(hit);
			}
		}

		CarillonShake.around(level, position(), 14.0, 0.6f, 8);
	}

	/*
	 * The swat: a cone in front.
	 */

	private void swat(ServerLevel level) {
		Vec3 ahead = forward();
		boolean struck = false;

		for (LivingEntity hit : nearby(level, SWAT_REACH, 1.0, 3.5)) {
			Vec3 to = hit.position().subtract(position()).multiply(1.0, 0.0, 1.0);
			double d = to.length();
			if (d > SWAT_REACH + hit.getBbWidth() * 0.5) {
				continue;
			}
			// Cos 60° is 0.5; anything standing on its exact spot counts as in front.
			if (d > 0.001 && to.dot(ahead) / d < Mth.cos(60.0f * Mth.DEG_TO_RAD)) {
				continue; // behind it
			}
			harm(level, hit, CarillonDamage.BLOW, SWAT_BLOW, SWAT_THROUGH);
			// Flung straight away from it, or along its facing when on its exact spot.
			fling(hit, (d > 0.001 ? to.scale(1.0 / d) : ahead).scale(1.25), 0.45);
			if (this.post != null) {
				this.post.holdLow(hit);
			}
			struck = true;
		}

		// the floor where the hand came down
		Vec3 slam = position().add(ahead.scale(3.2));
		BlockState state = level.getBlockState(BlockPos.containing(slam.x, getY() - 0.5, slam.z));
		if (!state.isAir()) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), slam.x, getY() + 0.1, slam.z, 40,
					1.2, 0.1, 1.2, 0.2);
		}
		this.playSound(CarillonSounds.STAMP.get(), struck ? 2.4f : 1.6f, 1.25f);
		CarillonShake.around(level, slam, 10.0, 0.45f, 6);
	}

	/** Living things around it that it may hit: not its kin, nor creative or spectating players. */
	private List<LivingEntity> nearby(ServerLevel level, double radius, double below, double above) {
		// Extends 1 block past the radius horizontally; callers check the exact distance
		// themselves.
		AABB box = new AABB(getX() - radius - 1.0, getY() - below, getZ() - radius - 1.0, getX() + radius + 1.0,
				getY() + above, getZ() + radius + 1.0);
		return level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e != this && e.isAlive() && !(e instanceof UnwokenEntity)
						&& (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())));
	}

	/** Hurts one target, remembering the players it hit. */
	void harm(ServerLevel level, LivingEntity hit, ResourceKey<DamageType> type, float blow, float through) {
		// Whoever rides a FallenBell is left unharmed.
		if (hit.getVehicle() instanceof FallenBell) {
			return;
		}
		// A player counts toward the fought set only when the strike lands.
		if (CarillonDamage.strike(level, hit, this, type, blow, through) && hit instanceof ServerPlayer player) {
			fought.add(player.getUUID());
		}
	}

	/** Knocks back, less for knockback resistance; players ignore their resistance. */
	static void fling(LivingEntity who, Vec3 way, double up) {
		// A non-player with resistance 0.4 keeps 0.6 of the horizontal push and 0.8 of the lift;
		// hurtMarked makes the new motion reach the client.
		if (SpoilsHarm.immovable(who)) {
			return;
		}
		double resist = who instanceof Player ? 0.0
				: Mth.clamp(who.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
		if (resist >= 1.0) {
			return;
		}
		who.setDeltaMovement(way.x * (1.0 - resist), up * (1.0 - resist * 0.5), way.z * (1.0 - resist));
		who.hurtMarked = true;
		who.hasImpulse = true;
	}

	/*
	 * Being hurt: body worth little, bell worth more, cracks counted.
	 */

	@Override
	public boolean hurt(DamageSource source, float amount) {
		return struck(false, source, amount);
	}

	/**
	 * The bell part routes its damage here.
	 */
	boolean hurtBell(DamageSource source, float amount) {
		// explosions do not hurt it through the bell
		if (source.is(DamageTypeTags.IS_EXPLOSION)) {
			return false;
		}
		return struck(true, source, amount);
	}

	/**
	 * Damage to the body or the bell, scaled by where it landed; bell blows crack
	 * the bell.
	 */
	private boolean struck(boolean onBell, DamageSource source, float amount) {
		// Checks run in order: client, invulnerability, guardian shield, bypassing damage,
		// harmless types, own or kin sources; only then is the amount scaled.
		if (this.level().isClientSide || isInvulnerableTo(source)) {
			return false;
		}

		// a guardian's post may shield it
		if (this.post != null && this.post.shields(this, source)) {
			return false;
		}

		// damage that bypasses invulnerability is taken whole
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// Taken unscaled, and it adds no crack and does not count toward rousing from the
			// broken state.
			return super.hurt(source, amount);
		}

		// no harm from falls, walls, crowding or drowning
		if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.IN_WALL)
				|| source.is(DamageTypes.CRAMMING)
				|| source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypes.FLY_INTO_WALL)) {
			return false;
		}

		// nor from itself, its kin or its own tolls
		Entity by = source.getEntity();
		if (by == this || by instanceof UnwokenEntity || source.getDirectEntity() instanceof TollWave) {
			return false;
		}

		boolean broken = isBroken();
		// Example for 20 damage: 7 on the body, 12 on the bell, and 50 while broken.
		float worth = broken ? BROKEN_WORTH : (onBell ? BELL_WORTH : BODY_WORTH);

		float before = getHealth();
		this.bellBlow = onBell;
		// bellBlow is true only during this call so the hurt sound can tell a bell hit apart.
		boolean hurt = super.hurt(source, amount * worth);
		this.bellBlow = false;
		if (!hurt || !(this.level() instanceof ServerLevel level)) {
			return hurt;
		}

		if (by instanceof ServerPlayer player) {
			fought.add(player.getUUID());
		}

		// Crack builds only while unbroken and still alive after the hit.
		if (onBell && !broken && isAlive()) {
			// the bell cracks by the blow itself, up to a most per blow
			addCrack(level, Math.min(amount, CRACK_MOST_A_BLOW), by);
		} else if (!onBell && !broken && by instanceof ServerPlayer player && this.hinted.add(player.getUUID())) {
			player.displayClientMessage(
					Component.translatable("message.binding.carillon.hint").withStyle(ChatFormatting.GRAY,
							ChatFormatting.ITALIC),
					true);
		}

		// Example: with max health 600, losing 132 (22%) while broken rouses it before its time
		// runs out.
		if (broken) {
			this.brokenLost += before - getHealth();
			if (this.brokenLost >= BROKEN_SHARE * getMaxHealth() && isAlive()) {
				rouse(level);
			}
		}

		return true;
	}

	/**
	 * The raw crack is server only; the client gets the fraction of crackMax, clamped to 0..1.
	 */
	private void addCrack(ServerLevel level, float amount, @Nullable Entity by) {
		this.crack += amount;
		float max = crackMax();
		this.entityData.set(DATA_CRACK, Mth.clamp(this.crack / max, 0.0f, 1.0f));

		Vec3 at = bellCentre();
		level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.42f, 0.22f), 1.2f), at.x, at.y, at.z, 10,
				0.5, 0.35, 0.5, 0.0);
		level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.45, 0.3, 0.45, 0.25);

		if (this.crack >= max) {
			breakBell(level, by);
		}
	}

	private void breakBell(ServerLevel level, @Nullable Entity by) {
		// The raw crack restarts at 0 while the synced fraction shows 1, a full crack, for the
		// whole broken state.
		this.crack = 0.0f;
		this.entityData.set(DATA_CRACK, 1.0f);
		setAction(7);
		this.actionTicks = 0;
		// 140 ticks, seven seconds, standing broken; bossBars reads the same 140 for the bar.
		this.brokenLeft = 140;
		this.brokenLost = 0.0f;
		this.getNavigation().stop();

		this.playSound(CarillonSounds.BROKEN.get(), 4.0f, 1.0f);
		Vec3 at = bellCentre();
		level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 30, 0.6, 0.5, 0.6, 0.06);
		level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.42f, 0.22f), 1.6f), at.x, at.y, at.z, 30,
				0.7, 0.5, 0.7, 0.0);

		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(40.0))) {
			p.displayClientMessage(
					Component.translatable("message.binding.carillon.broken").withStyle(ChatFormatting.GOLD,
							ChatFormatting.ITALIC),
					true);
		}

		if (by instanceof ServerPlayer player) {
			ModTriggers.fire(player, "carillon_cracked");
		}

		BindingMod.LOGGER.info("[carillon] its bell cracks through: asleep standing (wrath {})", wrath());
	}

	/** Broken, it stands asleep until its time runs out. */
	private void tickBroken(ServerLevel level) {
		// Particles every 10 ticks while broken.
		if (--this.brokenLeft <= 0) {
			rouse(level);
			return;
		}

		if (this.brokenLeft % 10 == 0) {
			Vec3 at = bellCentre();
			level.sendParticles(new DustParticleOptions(UnwokenMagic.LANTERN, 0.9f), at.x, at.y, at.z, 4, 0.5, 0.4,
					0.5, 0.0);
		}
	}

	/** Wakes from being broken, one wrath angrier. */
	private void rouse(ServerLevel level) {
		// Wrath is capped at MOST_WRATH, so rousing at 3 only resets the crack and rings the great
		// toll.
		this.entityData.set(DATA_WRATH, Math.min(MOST_WRATH, wrath() + 1));
		this.crack = 0.0f;
		this.entityData.set(DATA_CRACK, 0.0f);

		// The great toll (act 6) follows, and its end sets the next toll rest.
		begin(6);
		this.playSound(CarillonSounds.ROUSE.get(), 4.0f, 1.0f);
		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(40.0))) {
			p.displayClientMessage(
					Component.translatable("message.binding.carillon.rouse").withStyle(ChatFormatting.RED,
							ChatFormatting.ITALIC),
					true);
		}

		BindingMod.LOGGER.info("[carillon] wakes from its sleep standing, angrier (wrath {}), health {}/{}", wrath(),
				(int) getHealth(), (int) getMaxHealth());
	}

	@Override
	@Nullable
	protected SoundEvent getHurtSound(DamageSource source) {
		// the bell cracks when struck
		return this.bellBlow ? CarillonSounds.CRACK.get() : CarillonSounds.HURT.get();
	}

	/*
	 * The boss bars: its health, and its bell.
	 */

	private void bossBars(ServerLevel level) {
		// Progress and colour update every tick; who sees the bars changes only every 10 ticks.
		LivingEntity target = getTarget();
		boolean fighting = isAwake()
				&& ((target != null && target.isAlive()) || this.hurtTime > 0 || action() != 0);
		// Any target, recent hurt or running act while awake counts as fighting.
		this.calm = fighting ? 0 : this.calm + 1;

		this.bar.setProgress(getHealth() / getMaxHealth());
		// white while the bell holds, yellow while broken
		boolean broken = isBroken();
		this.bar.setColor(broken ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.WHITE);

		if (broken) {
			this.bellBar.setName(Component.translatable("boss.binding.carillon.asleep").withStyle(ChatFormatting.GOLD));
			this.bellBar.setColor(BossEvent.BossBarColor.YELLOW);
			this.bellBar.setProgress(Mth.clamp(this.brokenLeft / 140.0f, 0.0f, 1.0f));
		} else {
			this.bellBar.setName(Component.translatable("boss.binding.carillon.bell"));
			this.bellBar.setColor(BossEvent.BossBarColor.PURPLE);
			this.bellBar.setProgress(1.0f - crack());
		}

		if (this.tickCount % 10 != 0) {
			return;
		}

		boolean show = isAwake() && this.calm < 200 && isAlive();
		for (ServerBossEvent b : new ServerBossEvent[] { this.bar, this.bellBar }) {
			// Iterates a copy because players are removed from the bar inside the loop.
			for (ServerPlayer p : List.copyOf(b.getPlayers())) {
				if (!show || p.hasDisconnected() || p.level() != level
						|| p.distanceToSqr(this) > 56.0 * 56.0) {
					b.removePlayer(p);
				}
			}
			if (show) {
				for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
						getBoundingBox().inflate(40.0))) {
					if (p.distanceToSqr(this) < 40.0 * 40.0) b.addPlayer(p);
				}
			}
		}
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		// Leaving tracking range drops a player from both bars at once.
		super.stopSeenByPlayer(player);
		this.bar.removePlayer(player);
		this.bellBar.removePlayer(player);
	}

	@Override
	public void setCustomName(@Nullable Component name) {
		super.setCustomName(name);
		// Keeps the health bar's title in step with a custom name.
		this.bar.setName(getDisplayName().copy().withStyle(ChatFormatting.WHITE));
	}

	/*
	 * The dawn: a nightborn one fades by day in the overworld, once calm.
	 */

	private boolean dawn(ServerLevel level) {
		// Checked once every 20 ticks, offset by entity id so different ones check on different
		// ticks.
		if (!this.nightborn || !level.isDay() || level.dimension() != Level.OVERWORLD
				|| (this.tickCount + getId()) % 20 != 0) {
			return false;
		}
		// not while awake and fighting or not yet calm
		if (isAwake() && (fighting() || getTarget() != null || this.calm < 200)) {
			return false;
		}
		fade(level);
		return true;
	}

	/** Leaves the world in smoke. */
	public void fade(ServerLevel level) {
		this.playSound(CarillonSounds.FADE.get(), 3.0f, 1.0f);
		level.sendParticles(ParticleTypes.WHITE_SMOKE, getX(), getY(0.5), getZ(), 60, 0.9, 1.6, 0.9, 0.02);
		level.sendParticles(ParticleTypes.END_ROD, getX(), getY(0.7), getZ(), 20, 0.7, 1.2, 0.7, 0.03);
		BindingMod.LOGGER.info("[carillon] goes with the dawn at {}", blockPosition());
		// Bars are cleared before discard.
		this.bar.removeAllPlayers();
		this.bellBar.removeAllPlayers();
		discard();
	}

	public void setNightborn(boolean nightborn) {
		this.nightborn = nightborn;
	}

	public boolean nightborn() {
		return this.nightborn;
	}

	/*
	 * A guardian post.
	 */

	@Nullable
	public GuardianPost post() {
		return this.post;
	}

	/**
	 * Makes it the guardian of a post: it stays home and persists, and never fades
	 * at dawn.
	 */
	public void guard(GuardianPost post) {
		this.post = post;
		this.nightborn = false;
		setHome(post.home, GUARDIAN_ROUND);
		setWell(null);
		setPersistenceRequired();
	}

	/** A guardian hunts only those its post holds. */
	@Override
	public boolean hunts(Player player) {
		// Players outside its post's hold are never hunted; others fall through to the usual rule.
		if (this.post != null && !this.post.holds(player)) {
			return false;
		}
		return super.hunts(player);
	}

	/**
	 * Keeps a guardian to its post: sends it home, mends it asleep, counts late
	 * party members and settles it. Returns whether the post took this tick.
	 */
	private boolean keepPost(ServerLevel level) {
		if (this.post == null) {
			return false;
		}

		// acts run out before the post steps in
		if (action() != 0) {
			return false;
		}

		if (this.post.keepIn(this)) {
			return true;
		}

		if (!isAwake()) {
			// asleep, the post mends it
			this.post.mend(this, level, this::hunts);
			return false;
		}

		// latecomers raise the party
		if ((this.tickCount + getId()) % 100 == 0 && Math.min(partyNow(level), PARTY_MOST) > this.party) {
			partyUp(level);
		}

		switch (this.post.keep(this, this.post.anyoneOn(level, this::hunts))) {
			case HOMEWARD -> {
				// Dropping the target lets it walk home.
				setTarget(null);
				return true;
			}
			case SETTLE -> {
				settle();
				// its shakes come again
				this.shookAt70 = false;
				this.shookAt40 = false;
				// and what it shed grows back now
				for (int i = 0; i < this.regrowAt.length; i++) {
					if (this.regrowAt[i] > 0) {
						// Setting the mark to now lets the next regrow clear every shed bit;
						// entries never shed stay 0, and parts already regrown are unaffected
						// since their bits are clear.
						this.regrowAt[i] = this.tickCount;
					}
				}
				BindingMod.LOGGER.info("[carillon] guardian of copy {} settles at home, mending ({}/{})",
						this.post.copy, (int) getHealth(), (int) getMaxHealth());
				return true;
			}
			default -> {
			}
		}
		return false;
	}

	@Override
	protected ResourceKey<LootTable> getDefaultLootTable() {
		// A guardian uses its post's loot table instead of the usual one.
		return this.post != null ? GuardianPost.loot("carillon") : super.getDefaultLootTable();
	}

	/*
	 * Death.
	 */

	@Override
	public void die(DamageSource source) {
		// Remembers whether it was already dead so the work below runs once, and only if super.die
		// actually set it dead.
		boolean was = this.dead;
		super.die(source);
		if (this.level().isClientSide || was || !this.dead || !(this.level() instanceof ServerLevel level)) {
			return;
		}

		this.bar.removeAllPlayers();
		this.bellBar.removeAllPlayers();
		setAction(0);
		// its fallen bells shatter with it
		for (FallenBell fallen : level.getEntitiesOfClass(FallenBell.class,
				getBoundingBox().inflate(40.0), b -> b.ownedBy(this))) {
			// Its fallen bells within 40 blocks break with it.
			fallen.shatter();
		}

		if (source.getEntity() instanceof ServerPlayer player) {
			fought.add(player.getUUID());
		}
		for (ServerPlayer p : level.players()) {
			// Only players who fought it and are within 64 blocks at the moment of death get the
			// advancement.
			if (fought.contains(p.getUUID()) && p.distanceToSqr(this) < 64.0 * 64.0) {
				ModTriggers.fire(p, "carillon_silenced");
			}
		}

		BindingMod.LOGGER.info("[carillon] falls at {} ({} fought it)", blockPosition(), fought.size());
		if (this.post != null) {
			this.post.died(this, source);
		}
	}

	/** Crumbles away over its death ticks. */
	@Override
	protected void tickDeath() {
		// Replaces the usual death: ash every 4 ticks, a bell sound at tick 18, and removal at
		// DEATH_TICKS; the client only counts deathTime.
		this.deathTime++;
		if (!(this.level() instanceof ServerLevel level)) {
			return;
		}

		if (this.deathTime % 4 == 0) {
			level.sendParticles(ParticleTypes.WHITE_ASH, getX(), getY(0.5), getZ(), 20, 1.0, 1.4, 1.0, 0.02);
		}
		if (this.deathTime == 18) {
			this.playSound(CarillonSounds.BELL_LAND.get(), 3.0f, 0.7f);
		}
		if (this.deathTime >= DEATH_TICKS && !isRemoved()) {
			level.sendParticles(ParticleTypes.CLOUD, getX(), getY(0.3), getZ(), 60, 1.2, 0.8, 1.2, 0.05);
			level.sendParticles(new DustParticleOptions(UnwokenMagic.PALE, 2.5f), getX(), getY(0.4), getZ(), 80, 1.3,
					1.2, 1.3, 0.0);
			level.broadcastEntityEvent(this, net.minecraft.world.entity.EntityEvent.POOF);
			remove(Entity.RemovalReason.KILLED);
		}
	}

	/*
	 * Sounds.
	 */

	@Override
	@Nullable
	protected SoundEvent getAmbientSound() {
		// Silent while broken; awake it has no ambient sound either.
		if (isBroken()) {
			return null;
		}
		// it murmurs only while asleep
		return isAsleep() ? CarillonSounds.MURMUR.get() : null;
	}

	@Override
	public int getAmbientSoundInterval() {
		return 160;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return CarillonSounds.DEATH.get();
	}

	@Override
	protected float getSoundVolume() {
		return 2.0f;
	}

	// heavy steps, with its bells ringing now and then; silent while broken
	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		if (isBroken()) {
			return;
		}
		// Louder while awake; asleep the bells also ring more often, one step in two rather than
		// one in three.
		this.playSound(CarillonSounds.STEP.get(), isAsleep() ? 0.9f : 1.4f,
				0.85f + this.random.nextFloat() * 0.2f);
		if (this.random.nextInt(isAsleep() ? 2 : 3) == 0) {
			this.playSound(CarillonSounds.BELLS.get(), isAsleep() ? 0.9f : 1.2f,
					0.9f + this.random.nextFloat() * 0.2f);
		}
	}

	@Override
	protected float nextStep() {
		// A step sound every 1.6 blocks walked.
		return this.moveDist + 1.6f;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			MobSpawnType spawnType, @Nullable SpawnGroupData data) {
		SpawnGroupData out = super.finalizeSpawn(level, difficulty, spawnType, data);
		// a home of radius three without a well is widened to eight
		if (home() != null && homeRadius() == 3 && well() == null) {
			setHome(home(), 8);
		}
		return out;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putFloat("BellCrack", this.crack);
		// Wrath is saved from the synced value; the broken state is saved only as its remaining
		// ticks.
		tag.putInt("Wrath", wrath());
		tag.putInt("Party", this.party);
		tag.putBoolean("Nightborn", this.nightborn);
		tag.putBoolean("Shook70", this.shookAt70);
		tag.putBoolean("Shook40", this.shookAt40);
		if (this.post != null) {
			this.post.write(tag);
		}
		if (isBroken()) {
			tag.putInt("AsleepStanding", this.brokenLeft);
		}

		ListTag list = new ListTag();
		for (UUID id : this.shaken) {
			list.add(NbtUtils.createUUID(id));
		}
		tag.put("Shaken", list);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.crack = tag.getFloat("BellCrack");
		this.entityData.set(DATA_WRATH, Mth.clamp(tag.getInt("Wrath"), 0, MOST_WRATH));
		// Party and wrath are read before crack is resynced, since crackMax depends on both.
		this.party = Math.max(1, tag.getInt("Party"));
		this.nightborn = tag.getBoolean("Nightborn");
		this.shookAt70 = tag.getBoolean("Shook70");
		this.shookAt40 = tag.getBoolean("Shook40");
		this.post = GuardianPost.read(tag);
		this.entityData.set(DATA_CRACK, Mth.clamp(this.crack / crackMax(), 0.0f, 1.0f));

		if (tag.contains("AsleepStanding")) {
			setAction(7);
			// At least 1 tick, so a loaded broken state still rouses on its next tick.
			this.brokenLeft = Math.max(1, tag.getInt("AsleepStanding"));
			this.entityData.set(DATA_CRACK, 1.0f);
		}

		this.shaken.clear();
		// Type 11 is the NBT int array that createUUID writes.
		for (Tag t : tag.getList("Shaken", 11)) {
			this.shaken.add(NbtUtils.loadUUID(t));
		}
	}

	/*
	 * Geometry.
	 */

	private double flatDistanceSqr(Entity e) {
		// Horizontal distance squared; height is ignored.
		double dx = e.getX() - getX();
		double dz = e.getZ() - getZ();
		return dx * dx + dz * dz;
	}

	/** The way its body faces. */
	public Vec3 forward() {
		// Yaw 0 faces +Z, yaw 90 faces −X.
		float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
		return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
	}

	private Vec3 awayFrom(Entity e) {
		Vec3 away = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
		return away.lengthSqr() < 1.0E-4 ? forward() : away.normalize();
	}

	private boolean inFront(Entity e, float degrees) {
		Vec3 to = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
		double d = to.length();
		// Cos of the half-angle: 55° gives about 0.574; a target on its exact spot counts as in
		// front.
		return d < 0.001 || to.dot(forward()) / d >= Mth.cos(degrees * Mth.DEG_TO_RAD);
	}

	/** Whether a player it hunts or targets stands close at its feet. */
	private boolean someoneWithin(ServerLevel level, double range) {
		for (Player p : level.getEntitiesOfClass(Player.class,
				getBoundingBox().inflate(range, 1.0, range))) {
			// Within range horizontally and less than 2.5 blocks above or below.
			if (p.isCreative() || p.isSpectator() || flatDistanceSqr(p) > range * range
					|| Math.abs(p.getY() - getY()) >= 2.5) {
				continue;
			}
			// Its current target counts even when it does not hunt them.
			if (hunts(p) || getTarget() == p) {
				return true;
			}
		}
		return false;
	}

	/** Whether someone it hunts is within range. */
	private boolean huntedWithin(ServerLevel level, double range) {
		for (Player p : level.getEntitiesOfClass(Player.class,
				getBoundingBox().inflate(range, 4.0, range))) {
			// The box allows 4 blocks of height; distance is then checked horizontally.
			if (hunts(p) && flatDistanceSqr(p) <= range * range) {
				return true;
			}
		}
		return false;
	}

	private void face(Vec3 at, float maxTurn) {
		double dx = at.x - getX();
		double dz = at.z - getZ();
		if (dx * dx + dz * dz < 1.0E-4) {
			return;
		}
		// The same yaw convention as forward: a target due +Z gives yaw 0.
		float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
		// approachDegrees limits each call to maxTurn degrees and turns the short way round.
		float turned = Mth.approachDegrees(getYRot(), yaw, maxTurn);
		setYRot(turned);
		this.yBodyRot = turned;
		this.yHeadRot = turned;
	}

	// during an act the body keeps the facing it was given
	@Override
	protected float tickHeadTurn(float yRot, float animStep) {
		if (action() == 0) {
			return super.tickHeadTurn(yRot, animStep);
		}
		// Body held to the turned yaw so an act's facing is not undone by the usual head-turn
		// logic.
		this.yBodyRot = getYRot();
		return animStep;
	}

	/**
	 * Its walk while asleep: from point to point on a ring round its home, always
	 * the same way round. When stuck too often, a guardian heads home and any
	 * other wanders somewhere free.
	 */
	private final class WalkRoundGoal extends Goal {
		/**
		 * Sixteen points on the ring, 22.5 degrees apart.
		 */
		private static final int POINTS = 16;
		/**
		 * Failures before it gives up on the ring and falls back.
		 */
		private static final int GIVE_UP = 4;
		/**
		 * Most height difference, in blocks, of a ring point it will walk to.
		 */
		private static final int CLIMB = 8;

		private boolean clockwise;
		private int point = -1;
		private int pause;
		private int still;
		private int failed;
		private Vec3 last = Vec3.ZERO;

		WalkRoundGoal() {
			this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			return isAsleep() && home() != null;
		}

		@Override
		public void start() {
			BlockPos home = home();
			if (home == null) {
				return;
			}
			// Measured the way tick places points (x from sin, z from −cos), so it starts at the
			// point nearest its bearing: due north of home, a = 0 and point 0 is the north point.
			double a = Math.atan2(getX() - (home.getX() + 0.5), -(getZ() - (home.getZ() + 0.5)));
			this.point = Math.floorMod((int) Math.round(a / (Math.PI * 2.0 / POINTS)), POINTS);
			this.pause = 10;
			this.failed = 0;
			// its way round is fixed by its UUID
			this.clockwise = (getUUID().getMostSignificantBits() & 1L) == 0L;
		}

		@Override
		public void stop() {
			getNavigation().stop();
		}

		@Override
		public void tick() {
			BlockPos home = home();
			if (home == null) {
				return;
			}

			// a path that has not moved it for three seconds is given up
			if (!getNavigation().isDone()) {
				if (tickCount % 20 == 0) {
					// Every 20 ticks; moving under half a block (0.25 squared) counts as still,
					// and three such checks in a row give up the path.
					still = position().distanceToSqr(last) < 0.25 ? still + 1 : 0;
					last = position();
					if (still >= 3) {
						getNavigation().stop();
						still = 0;
						failed++;
						pause = 15;
					}
				}
				return;
			}
			if (--pause > 0) {
				return;
			}

			// after failing too often, a guardian heads straight home
			double speed = sleepSpeed() / awakeSpeed();
			if (failed >= GIVE_UP && post != null) {
				getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, speed);
				failed = 0;
				pause = 20 + random.nextInt(20);
				return;
			}
			// any other wanders somewhere free
			if (failed >= GIVE_UP) {
				Vec3 free = LandRandomPos.getPos(CarillonEntity.this, 10, 4);
				if (free != null) {
					getNavigation().moveTo(free.x, free.y, free.z, speed);
				}
				failed = 0;
				pause = 10 + random.nextInt(20);
				return;
			}

			// the next loaded point round the ring within climbing height
			int x = 0;
			int y = 0;
			int z = 0;
			int tries;
			for (tries = 0; tries < POINTS; tries++) {
				this.point = Math.floorMod(this.point + (this.clockwise ? 1 : -1), POINTS);
				// Each target point is jittered by up to ±0.1 radians and placed at 88 to 100% of
				// the home radius.
				double a = this.point * Math.PI * 2.0 / POINTS + (random.nextDouble() - 0.5) * 0.2;
				double r = homeRadius() * (0.88 + 0.12 * random.nextDouble());
				x = Mth.floor(home.getX() + 0.5 + Math.sin(a) * r);
				z = Mth.floor(home.getZ() + 0.5 - Math.cos(a) * r);
				// Unloaded points are skipped rather than loaded.
				if (level().isLoaded(new BlockPos(x, home.getY(), z))) {
					// a guardian keeps to its home's height
					y = post != null ? home.getY()
							: level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
					if (Math.abs(y - getY()) <= CLIMB) {
						break;
					}
				}
			}
			if (tries >= POINTS) {
				// nowhere it will walk: it stands awhile, and tries again
				this.failed = GIVE_UP;
				this.pause = 20;
				return;
			}

			// A path ending within 3 blocks (9 squared) that cannot reach counts as a failure.
			Path path = getNavigation().createPath(new BlockPos(x, y, z), 1);
			if (path == null || path.getEndNode() == null
					|| (path.getEndNode().asBlockPos().distSqr(blockPosition()) < 9.0 && !path.canReach())) {
				this.failed++;
				this.pause = 15;
				return;
			}
			getNavigation().moveTo(path, speed);
			// A path that only partly reaches is still walked but counts toward giving up.
			this.failed = path.canReach() ? 0 : this.failed + 1;
			this.pause = 6 + random.nextInt(16);
		}
	}

	/*
	 * Debug hooks for test commands.
	 */

	public void testCrack(float amount) {
		// Adds crack as a bell blow would, without damage; ignored while broken.
		if (this.level() instanceof ServerLevel level && !isBroken()) {
			addCrack(level, amount, null);
		}
	}

	public String testAct(String what, @Nullable ServerPlayer at) {
		if (!(this.level() instanceof ServerLevel level)) {
			return "not on the server";
		}

		// Only "rouse" works while broken.
		if (isBroken() && !"rouse".equals(what)) {
			return "asleep standing";
		}
		if (!isAwake()) {
			// Woken but no act starts this call; the next call clears wakeToll so the waking toll
			// is skipped.
			startAwake(at, false);
			return "it was asleep: woken (it tolls first) - try again in a moment";
		}
		if (at != null) {
			setTarget(at);
		}
		this.wakeToll = false;

		switch (what) {
			case "toll" -> beginToll(false);
			case "bell" -> {
				if (!beginBell(level, getTarget())) {
					return "no bell free, or nobody it hunts within " + (int) BELL_RANGE;
				}
			}
			case "shake" -> {
				if (!canShake(level)) {
					return "its sleepers are all shaken off or awake";
				}
				begin(3);
				this.playSound(CarillonSounds.SHAKE.get(), 3.0f, 1.0f);
			}
			case "stamp" -> {
				begin(4);
				this.playSound(CarillonSounds.STAMP_TELL.get(), 2.5f, 1.0f);
			}
			case "swat" -> {
				begin(5);
				this.playSound(CarillonSounds.SWAT.get(), 2.0f, 0.8f);
			}
			// Breaks the bell at once whatever the crack, crediting the player given.
			case "break" -> breakBell(level, at);
			case "rouse" -> {
				if (!isBroken()) {
					return "not asleep standing";
				}
				rouse(level);
			}
			default -> {
				return "no such act: " + what;
			}
		}
		return "begun: " + what;
	}

	public String describe() {
		LivingEntity target = getTarget();
		byte state = state();
		// One line of state for a test command; a guardian adds its post and whether the post
		// still holds it.
		return String.format(
				"%s at %s: %s, action %d (%d ticks in), health %.1f/%.1f, party %d, bell %.1f/%.1f (%.2f), "
						+ "wrath %d, shed %s, shaken %d, target %s, home %s r%d, well %s, nightborn %s, rests toll %d bell %d "
						+ "shake %d stamp %d swat %d, fought %d, bars %d+%d, calm %d, goals %s, path %s%s",
				getName().getString(), blockPosition().toShortString(), state == 0 ? "asleep" : state == 1 ? "starting" : "awake",
				action(), this.actionTicks, getHealth(), getMaxHealth(), this.party, this.crack,
				crackMax(), crack(), wrath(),
				Integer.toBinaryString(this.entityData.get(DATA_SHED)), this.shaken.size(),
				target == null ? "none" : target.getName().getString(),
				home() == null ? "none" : home().toShortString(), homeRadius(),
				well() == null ? "none" : well().toShortString(), this.nightborn, this.tollIn, this.bellIn,
				this.shakeIn, this.stampIn, this.swatIn, this.fought.size(), this.bar.getPlayers().size(),
				this.bellBar.getPlayers().size(), this.calm,
				this.goalSelector.getAvailableGoals().stream().filter(WrappedGoal::isRunning)
						.map(g -> g.getGoal().getClass().getSimpleName()).toList(),
				getNavigation().getPath() == null ? "none"
						: getNavigation().getPath().getTarget().toShortString()
								+ (getNavigation().isDone() ? " (done)" : ""),
				this.post == null ? "" : ", guardian " + this.post.guardian
						+ " of copy " + this.post.copy + " (home " + this.post.home.toShortString()
						+ (this.post.holds(this) ? ", on its ground)" : ", OFF its ground)"));
	}

	/** Work that shows the bell throw. */
	public static final byte WORK_BELL = 1;

	/**
	 * Shows work without a fight: the bell throw is held, and the first crown bell
	 * counts as thrown once the throw has run long enough.
	 */
	@Override
	protected void showWork(byte work) {
		// WORK_BELL holds act 2 with hand 0; any other work clears the act and restores that
		// hand's bell.
		int want = work == WORK_BELL ? 2 : 0;
		boolean was = action() == want;
		if (!was) {
			this.entityData.set(DATA_HAND, 0);
			setAction(want);
		}
		int shed = this.entityData.get(DATA_SHED);
		int bit = 1 << 8;
		// Hand 0 counts as thrown once at least 16 ticks have passed since actionClock, the tick
		// tickLooks last saw the action change, matching the throw tick in tickAction.
		boolean flung = was && want == 2
				&& this.tickCount - this.actionClock >= 16;
		int now = flung ? shed | bit : shed & ~bit;
		if (now != shed) {
			this.entityData.set(DATA_SHED, now);
		}
	}

	/* Client-side looks, derived from synced state. */

	@Override
	protected void tickLooks() {
		super.tickLooks();

		int action = action();
		// Marks the tick an act began as seen here, which actionTime counts from.
		if (action != this.seenAction) {
			this.actionClock = this.tickCount;
			this.seenAction = action;
		}

		this.brokenPoseO = this.brokenPose;
		// Slumps in about 13 ticks (0.08 a tick) and straightens in about 9 (0.12).
		this.brokenPose = Mth.approach(this.brokenPose, action == 7 ? 1.0f : 0.0f,
				action == 7 ? 0.08f : 0.12f);

		this.crackGlowO = this.crackGlow;
		// The glow trails the synced crack by 0.05 a tick, so a full crack takes 20 ticks to show.
		this.crackGlow = Mth.approach(this.crackGlow, crack(), 0.05f);

		// shed parts grow back, crown bells faster than steps
		int shed = this.entityData.get(DATA_SHED);
		for (int bit = 0; bit < this.grown.length; bit++) {
			this.grownO[bit] = this.grown[bit];
			boolean gone = (shed & (1 << bit)) != 0;
			// A shed part shows at size 0 at once; regrowing takes 25 ticks for a step and about
			// 15 for a crown bell.
			this.grown[bit] = gone ? 0.0f : Mth.approach(this.grown[bit], 1.0f, bit < STAIR_STEPS ? 0.04f : 0.07f);
			if (gone) {
				// Zeroing the previous size as well keeps interpolation from drawing a shrinking
				// part.
				this.grownO[bit] = 0.0f;
			}
		}

		if (action == 7 && this.random.nextInt(3) == 0) {
			Vec3 at = bellCentre();
			level().addParticle(ParticleTypes.END_ROD, at.x + (this.random.nextDouble() - 0.5) * 0.8,
					at.y + (this.random.nextDouble() - 0.5) * 0.6, at.z + (this.random.nextDouble() - 0.5) * 0.8,
					0.0, 0.02, 0.0);
		}
		if ((action == 1 || action == 8) && this.random.nextInt(2) == 0) {
			Vec3 at = bellCentre();
			level().addParticle(ParticleTypes.WHITE_ASH, at.x + (this.random.nextDouble() - 0.5) * 1.6, at.y + 0.6,
					at.z + (this.random.nextDouble() - 0.5) * 1.6, 0.0, -0.02, 0.0);
		}
	}

	/**
	 * Ticks since the client saw this act begin, with the partial tick for smooth animation.
	 */
	public float actionTime(float partialTick) {
		return this.tickCount - this.actionClock + partialTick;
	}

	public float brokenPose(float partialTick) {
		return Mth.lerp(partialTick, this.brokenPoseO, this.brokenPose);
	}

	public float stepSize(int step, float partialTick) {
		// Index 0 to 7; crown bells use the same array from index 8.
		return Mth.lerp(partialTick, this.grownO[step], this.grown[step]);
	}

	public float crownBellSize(int hand, float partialTick) {
		return Mth.lerp(partialTick, this.grownO[8 + hand], this.grown[8 + hand]);
	}

	public float crackGlow(float partialTick) {
		return Mth.lerp(partialTick, this.crackGlowO, this.crackGlow);
	}
}
