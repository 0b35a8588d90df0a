/*
 * Runs a ranged monster that targets attackers and players and throws stones at them through
 * CoughGoal: the goal halts movement, broadcasts COUGH, faces the target for COUGH_TICKS, calls
 * throwStone, holds for HURL_TICKS more, and then sets a random cooldown. customServerAiStep
 * counts that cooldown down and counts closeTicks while the target stays within 4 blocks. After
 * more than 40 such ticks the mob is cornered, which turns off its flight from players and lets
 * CoughGoal fire at close range. The COUGH and HURL events reach the client through
 * handleEntityEvent, which starts the animation counters that tick advances and resets to -1.
 */
package com.pelnovex.binding.viscera.abyss;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stonebearer - hustet aus Abstand Nierensteine hoch und wirft sie im Bogen. Weicht Spielern aus, solange er
 * nicht in die Enge getrieben ist; dann wirft er auch aus naechster Naehe.
 */
public class StonebearerEntity extends Monster {
	/**
	 * Entity event ids decoded in handleEntityEvent; any other id falls through to super, so these
	 * must not clash with ids the superclasses use.
	 */
	public static final byte COUGH = 61;
	public static final byte HURL = 62;

	/** Husten-Wind-up bis zum Wurf. */
	public static final int COUGH_TICKS = 24;
	/** Wurf-Animation. */
	public static final int HURL_TICKS = 7;

	/**
	 * Maximum throw distance, compared squared (484) in CoughGoal.canUse.
	 */
	private static final double RANGE = 22.0;
	private static final double TOO_CLOSE = 5.0;

	/**
	 * Ticks until a throw may start again; CoughGoal.stop sets it to 40 to 74, and
	 * customServerAiStep lowers it by one per AI step.
	 */
	private int stoneCooldown;
	/**
	 * Consecutive server AI steps with the target closer than 4 blocks; reset when the target
	 * leaves that range and whenever CoughGoal stops.
	 */
	private int closeTicks;

	/** Client-seitige Animationsphasen (-1 = Ruhe). */
	public int coughAnim = -1;
	public int hurlAnim = -1;

	public StonebearerEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.xpReward = 8;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 26.0)
				.add(Attributes.ARMOR, 2.0)
				.add(Attributes.ATTACK_DAMAGE, 3.0)
				.add(Attributes.MOVEMENT_SPEED, 0.19)
				.add(Attributes.FOLLOW_RANGE, 28.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.25);
	}

	public static boolean checkSpawnRules(EntityType<StonebearerEntity> type, ServerLevelAccessor level,
										  MobSpawnType spawnType, BlockPos pos, RandomSource random) {
		// Peaceful and places AbyssSetup disallows reject every spawn; natural spawns also need Y
		// of 80 or more, and spawner spawns skip the check on the block below.
		if (!AbyssSetup.allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
		if (spawnType == MobSpawnType.NATURAL && pos.getY() < 80) return false;
		return spawnType == MobSpawnType.SPAWNER
				|| level.getBlockState(pos.below()).isValidSpawn(level, pos.below(), type);
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// Priority 1 with MOVE and LOOK flags lets a throw outrank and interrupt both fleeing and
		// KeepInRangeGoal.
		goalSelector.addGoal(1, new CoughGoal());
		// Flees players within 5 blocks at speed 1.0, or 1.3 when close; the overrides keep it
		// from starting, and cut off an ongoing flight, once cornered.
		goalSelector.addGoal(2, new AvoidEntityGoal<Player>(this, Player.class, 5.0f, 1.0, 1.3) {
			@Override
			public boolean canUse() {
				return !cornered() && super.canUse();
			}

			@Override
			public boolean canContinueToUse() {
				return !cornered() && super.canContinueToUse();
			}
		});
		goalSelector.addGoal(3, new KeepInRangeGoal());
		goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0f));
		goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	/** Stellt der Spieler lange genug nach, steht er und wirft notfalls dort, wo er haengt. */
	private boolean cornered() {
		// More than 40 steps means the 41st consecutive close step, about two seconds at 20 ticks
		// per second.
		return closeTicks > 40;
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) {
			// The counter runs from 0 up to COUGH_TICKS (24) and falls back to -1 on the next
			// tick.
			if (coughAnim >= 0 && ++coughAnim > COUGH_TICKS) coughAnim = -1;
			if (hurlAnim >= 0 && ++hurlAnim > HURL_TICKS) hurlAnim = -1;
		}
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		if (stoneCooldown > 0) stoneCooldown--;

		LivingEntity target = getTarget();
		// 16 is 4 blocks squared; a missing target or any step outside that range resets the count
		// to 0.
		closeTicks = target != null && distanceToSqr(target) < 16.0 ? closeTicks + 1 : 0;
	}

	private Vec3 mouth() {
		float yaw = yHeadRot * Mth.DEG_TO_RAD;
		// 0.55 blocks ahead along the head's yaw, where forward is (-sin, cos), and 1.1 above the
		// feet.
		return position().add(-Mth.sin(yaw) * 0.55, 1.1, Mth.cos(yaw) * 0.55);
	}

	private void throwStone(LivingEntity target) {
		Vec3 from = mouth();
		Vec3 at = target.position().add(0, target.getBbHeight() * 0.3, 0);
		// wer davonlaeuft, kriegt den Bogen ein wenig voraus ins Visier
		at = at.add(target.getDeltaMovement().multiply(8, 0, 8));

		KidneyStoneEntity stone = new KidneyStoneEntity(level(), this);
		stone.setPos(from.x, from.y, from.z);
		// Easy 2.5, Normal 1.5, otherwise 1.0, giving yaw deviations of 5, 3 and 2 degrees.
		float inaccuracy = switch (level().getDifficulty()) {
			case EASY -> 2.5f;
			case NORMAL -> 1.5f;
			default -> 1.0f;
		};
		// The arc is solved from the same point the stone is placed at, so the spawn offset is
		// part of the aim.
		stone.setDeltaMovement(KidneyStoneEntity.lob(from, at, inaccuracy, random));
		level().addFreshEntity(stone);
		level().broadcastEntityEvent(this, HURL);
		playSound(AbyssSounds.STONEBEARER_HURL.get(), 1f, 0.9f + random.nextFloat() * 0.2f);
	}

	/** Hustet einen Stein hoch und wirft ihn nach dem Wind-up; bleibt dabei stehen. */
	private class CoughGoal extends Goal {
		/**
		 * Captured in canUse, so the throw goes at this entity even if the mob's target changes
		 * during the goal.
		 */
		@Nullable
		private LivingEntity target;
		private int time;

		CoughGoal() {
			setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			LivingEntity t = getTarget();
			if (t == null || !t.isAlive() || stoneCooldown > 0) return false;
			double d = distanceToSqr(t);
			// Without the cornered state it won't throw inside 4 blocks (squared 16); beyond 22
			// blocks it never throws.
			if (d > RANGE * RANGE || d < 16.0 && !cornered()) return false;
			if (!getSensing().hasLineOfSight(t)) return false;
			target = t;
			return true;
		}

		@Override
		public boolean canContinueToUse() {
			// The goal runs 31 ticks; if the target dies before tick 24 no stone is thrown, but
			// stop still sets the cooldown.
			return target != null && target.isAlive() && time < COUGH_TICKS + HURL_TICKS;
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			// Ticking every game tick keeps the server's time count aligned with the client
			// animation lengths.
			return true;
		}

		@Override
		public void start() {
			time = 0;
			getNavigation().stop();
			level().broadcastEntityEvent(StonebearerEntity.this, COUGH);
			playSound(AbyssSounds.STONEBEARER_COUGH.get(), 1f, 0.9f + random.nextFloat() * 0.2f);
		}

		@Override
		public void tick() {
			if (target == null) return;
			getLookControl().setLookAt(target, 30f, 30f);
			// Turns the body up to 12 degrees per tick toward the head so the whole mob faces the
			// throw.
			yBodyRot = Mth.approachDegrees(yBodyRot, yHeadRot, 12f);
			time++;
			// Fires once, at the tick the client cough animation ends; HURL then switches the
			// client to the throw animation.
			if (time == COUGH_TICKS) {
				throwStone(target);
			}
		}

		@Override
		public void stop() {
			target = null;
			// Clearing closeTicks means the cornered state must build up again from zero after
			// every throw.
			closeTicks = 0;
			stoneCooldown = 40 + random.nextInt(35);
		}
	}

	/** Zieht nach, wenn der Spieler verschwindet oder sich aus Sicht stiehlt. */
	private class KeepInRangeGoal extends Goal {
		KeepInRangeGoal() {
			setFlags(EnumSet.of(Goal.Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			LivingEntity t = getTarget();
			// Starts when the target is over 16 blocks away (256 squared) or out of sight; it uses
			// only the MOVE flag, so LookAtPlayerGoal can still run.
			return t != null && t.isAlive()
					&& (distanceToSqr(t) > 256.0 || !getSensing().hasLineOfSight(t));
		}

		@Override
		public void tick() {
			LivingEntity t = getTarget();
			// Re-paths only once the current path is finished, so the path leads to where the
			// target was when it was computed.
			if (t != null && getNavigation().isDone()) {
				getNavigation().moveTo(t, 1.0);
			}
		}

		@Override
		public void stop() {
			getNavigation().stop();
		}
	}

	@Override
	public void handleEntityEvent(byte id) {
		if (id == COUGH) {
			// Client side: a new cough restarts the animation, and a hurl cancels the cough and
			// starts the throw animation.
			coughAnim = 0;
		} else if (id == HURL) {
			coughAnim = -1;
			hurlAnim = 0;
		} else {
			super.handleEntityEvent(id);
		}
	}

	/** Bevorzugt keinen Untergrund, auch keine Dunkelheit. */
	@Override
	public float getWalkTargetValue(BlockPos pos, LevelReader level) {
		return 0.0f;
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return AbyssSounds.STONEBEARER_AMBIENT.get();
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return AbyssSounds.STONEBEARER_HURT.get();
	}

	@Override
	protected SoundEvent getDeathSound() {
		return AbyssSounds.STONEBEARER_DEATH.get();
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		playSound(AbyssSounds.STONEBEARER_STEP.get(), 0.45f, 0.9f + random.nextFloat() * 0.2f);
	}
}
