package com.pelnovex.binding.unwoken;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The bellwarden: slams its mallet when a target is close and in sight, tolls
 * when a player stands within range, and peals on a fixed rhythm while told to.
 */
public class UnwokenBellwardenEntity extends UnwokenEntity {

    /**
     * These bytes travel to clients through DATA_ACT, and the look code keys off them.
     */
    public static final byte ACT_NONE = 0;
    public static final byte ACT_MALLET = 1;
    public static final byte ACT_TOLL = 2;
    public static final byte ACT_PEAL = 3;

    public static final int MALLET_WINDUP = 20;
    public static final int TOLL_WINDUP = 30;
    /** Ticks between strokes of the pealing circuit. */
    public static final int PEAL_EVERY = 70;

    /** How close the target must be for the mallet. */
    private static final double MALLET_REACH = 3.2;
    /** How close a *player* must stand for the toll. */
    private static final double TOLL_RANGE = 10.0;

    private static final EntityDataAccessor<Byte> DATA_ACT =
            SynchedEntityData.defineId(UnwokenBellwardenEntity.class, EntityDataSerializers.BYTE);

    private int actTicks;
    /**
     * Starting at the windup length means a fresh bellwarden cannot slam during its first 20 awake
     * ticks. The toll waits 60.
     */
    private int malletCooldown = MALLET_WINDUP;
    private int tollCooldown = 60;
    /** Rendered smite/ring blend, client-side -- not the resolved measure in {@link #act}. */
    private float actPose;
    private float actPoseO;
    private int actClock;
    /**
     * Far in the past, so followTime returns -1 until a mallet or toll has actually ended.
     */
    private int followClock = -1000;
    private byte seenAct;
    private byte followKind;

    public UnwokenBellwardenEntity(EntityType<? extends UnwokenBellwardenEntity> type, Level level) {
        super(type, level);
        this.xpReward = 25;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected double sleepSpeed() { return 0.1; }

    @Override
    protected double awakeSpeed() { return 0.2; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACT, ACT_NONE);
    }

    @Override
    protected void addFightingGoals() {
        goalSelector.addGoal(3, new CloseInGoal());
    }

    public byte act() {
        return entityData.get(DATA_ACT);
    }

    /** Set the current action and its tick count together. */
    private void setAct(byte act, int ticks) {
        entityData.set(DATA_ACT, act);
        this.actTicks = ticks;
    }

    public void peal(boolean on) {
        if (on) {
            // Starting at 1 makes the first stroke land on the next server step, then every
            // PEAL_EVERY ticks after that.
            setAct(ACT_PEAL, 1);
            getNavigation().stop();
        } else if (act() == ACT_PEAL) {
            setAct(ACT_NONE, 0);
        }
    }

    public boolean pealing() {
        return act() == ACT_PEAL;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        byte act = act();

        if (act == ACT_PEAL) {
            // Awake or not has no say here; the circuit holds until peal(false).
            if (--actTicks <= 0) {
                actTicks = PEAL_EVERY;
                UnwokenMagic.pealStroke(this);
            }
            return;
        }

        if (!isAwake()) {
            // Falling asleep drops a running mallet or toll windup without its effect firing.
            if (act != ACT_NONE) setAct(ACT_NONE, 0);
            return;
        }

        // The cooldowns only run down while awake and not pealing.
        if (malletCooldown > 0) malletCooldown--;
        if (tollCooldown > 0) tollCooldown--;
        LivingEntity target = getTarget();

        if (act != ACT_NONE) {
            if (--actTicks > 0) return;
            // The act is cleared before the effect fires. The local act still holds the old value,
            // so the branch below picks the right effect. The strike lands when the windup reaches
            // zero, and the cooldown counts from the strike, not from the start of the windup.
            setAct(ACT_NONE, 0);
            if (act == ACT_MALLET) {
                malletCooldown = 30; // a smite every 1.5s
                UnwokenMagic.malletSlam(this);
            } else if (act == ACT_TOLL) {
                tollCooldown = 240; // it will not toll again for twelve seconds
                UnwokenMagic.toll(this);
            }
            return;
        }

        if (target == null || !target.isAlive() || busy()) {
            return;
        }

        // The toll takes precedence over the mallet.
        if (tollCooldown == 0 && playerWithin(TOLL_RANGE)) {
            setAct(ACT_TOLL, TOLL_WINDUP);
            getNavigation().stop();
            playSound(UnwokenSounds.TOLL.get(), 2.5F, 1.0F);
        } else if (malletCooldown == 0
                && distanceToSqr(target) < MALLET_REACH * MALLET_REACH
                && getSensing().hasLineOfSight(target)) {
            setAct(ACT_MALLET, MALLET_WINDUP);
            getNavigation().stop();
            playSound(UnwokenSounds.MALLET.get(), 1.4F, 0.9F + random.nextFloat() * 0.2F);
        }
    }

    private boolean playerWithin(double range) {
        return level().getNearestPlayer(getX(), getY(), getZ(), range,
                entity -> entity instanceof Player player
                        && !player.isCreative()
                        && !player.isSpectator()) != null;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Damage comes from UnwokenMagic's mallet slam, not from melee.
        return false;
    }

    @Override
    protected void onSettle() {
        // A settling bellwarden keeps pealing if it was.
        if (act() != ACT_PEAL) setAct(ACT_NONE, 0);
    }

    @Override
    protected void showWork(byte work) {
        entityData.set(DATA_ACT, work);
    }

    @Override
    protected void tickLooks() {
        super.tickLooks();
        byte act = act();

        // On each change of act, restart the act clock; when a mallet or toll ends,
        // remember which one and when, for the follow-through.
        if (act != seenAct) {
            // Only a mallet or toll ending opens the follow-through. A peal ending, or a byte set
            // through showWork, does not.
            if (act == ACT_NONE && (seenAct == ACT_MALLET || seenAct == ACT_TOLL)) {
                followKind = seenAct;
                followClock = tickCount;
            }
            actClock = tickCount;
            seenAct = act;
        }

        actPoseO = actPose;
        // The pose rises at 0.08 per tick (about 13 ticks to full) and falls at 0.1 (10 ticks to
        // rest).
        actPose = Mth.approach(actPose, act == ACT_NONE ? 0.0F : 1.0F, act == ACT_NONE ? 0.1F : 0.08F);
    }

    /** The smite/ring blend, interpolated for rendering. */
    public float actPose(float partialTick) {
        return Mth.lerp(partialTick, actPoseO, actPose);
    }

    public float actTime(float partialTick) {
        return (tickCount - actClock) + partialTick;
    }

    /** Ticks since the last mallet or toll ended, or -1 once spent. */
    public float followTime(float partialTick) {
        float t = (tickCount - followClock) + partialTick;
        // The follow-through window is TOLL_WINDUP, 30 ticks, for both the mallet and the toll.
        return (t >= 0.0F && t < TOLL_WINDUP) ? t : -1.0F;
    }

    public byte followKind() {
        return followKind;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The rig reaches up past the body; do not let frustum culling drop it.
        return super.getBoundingBoxForCulling().expandTowards(0, 1.2, 0).inflate(0.4, 0, 0.4);
    }

    /**
     * Walks toward the target while awake, stopping once within 2.4 blocks or
     * while an act is running.
     */
    private final class CloseInGoal extends Goal {
        private int repath;

        CloseInGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return isAwake() && target != null && target.isAlive();
        }

        @Override
        public void start() {
            // At zero, the first tick's decrement falls through, so a path is set immediately.
            repath = 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            UnwokenBellwardenEntity self = UnwokenBellwardenEntity.this;
            LivingEntity target = self.getTarget();
            if (target == null) return;
            self.getLookControl().setLookAt(target, 20, 20);

            if (self.act() != ACT_NONE) {
                self.getNavigation().stop();
                return;
            }
            // A new path is asked for only after the adjusted 8-tick delay has run out.
            if (--repath > 0) return;
            repath = adjustedTickDelay(8);

            // 2.4 blocks is inside MALLET_REACH, so it stops where the mallet can still reach.
            if (self.distanceToSqr(target) > 2.4 * 2.4) {
                self.getNavigation().moveTo(target, 1.0);
            } else {
                self.getNavigation().stop();
            }
        }
    }

    /** Where the mallet falls, 1.7 blocks in front of the body. */
    public Vec3 malletPoint() {
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // (-sin, cos) matches Minecraft facing: yaw 0 puts the point 1.7 blocks toward +Z, and yaw
        // 90 puts it 1.7 blocks toward -X.
        return position().add(-Mth.sin(yaw) * 1.7, 0.0, Mth.cos(yaw) * 1.7);
    }

    @Nullable
    ServerLevel serverLevel() {
        return level() instanceof ServerLevel s ? s : null;
    }
}
