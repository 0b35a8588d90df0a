package com.pelnovex.binding.unwoken;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The Priest.
 *
 * <p>
 * Keeps its distance and casts. RAISE draws a ring under the target that
 * fills during the windup; whoever is still inside when it finishes is
 * lifted, otherwise it fizzles. HEX lays {@link com.pelnovex.binding.binding.Bindings#LEADEN}
 * on the target, which a hex ward can turn aside. Being struck while
 * casting breaks the cast. Between casts it mends hurt Unwoken nearby
 * with its lantern and jabs anyone who comes close.
 */
public class UnwokenPriestEntity extends UnwokenEntity {

    /** Not casting. */
    public static final byte CAST_NONE = 0;
    /** Drawing the circle and lifting. */
    public static final byte CAST_RAISE = 1;
    /** The hex gesture. */
    public static final byte CAST_HEX = 2;

    /** Ticks from raising the arms to the lift. */
    public static final int RAISE_WINDUP = 24;
    /** Ticks of the hex gesture. */
    public static final int HEX_WINDUP = 20;

    /** Farthest distance it will draw the circle from. */
    private static final double RAISE_RANGE = 16.0;
    /** Farthest distance it will hex from. */
    private static final double HEX_RANGE = 14.0;
    /** Reach of the jab. */
    private static final double JAB_RANGE = 2.6;

    /**
     * Synced to clients, which use it to pose the arms and draw motes at the lantern.
     */
    private static final EntityDataAccessor<Byte> DATA_CAST = SynchedEntityData.defineId(UnwokenPriestEntity.class,
            EntityDataSerializers.BYTE);

    /** Server: ticks left of the running cast. */
    private int castTicks;
    /**
     * Starting cooldowns: no raise for 3 seconds, no hex for 8, and the first mend after 5. The
     * jab is ready at once.
     */
    private int raiseCooldown = 60;
    private int hexCooldown = 8 * 20;
    private int mendCooldown = 5 * 20;
    private int jabCooldown;
    /** Where the circle was drawn, held from windup to lift. */
    @Nullable
    private net.minecraft.world.phys.Vec3 ring;

    /**
     * castPose is this tick's arm raise from 0 to 1; castPoseO is last tick's value, kept for
     * interpolation.
     */
    private float castPose;
    private float castPoseO;
    /** Client: the last cast seen, kept so the pose can fade out with it. */
    private byte castSeen;

    public UnwokenPriestEntity(EntityType<? extends UnwokenPriestEntity> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.monster.Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 36.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected double sleepSpeed() {
        return 0.12;
    }

    @Override
    protected double awakeSpeed() {
        return 0.26;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(DATA_CAST, CAST_NONE);
    }

    @Override
    protected void addFightingGoals() {
        // It does not close in to fight; it keeps its distance and casts.
        this.goalSelector.addGoal(3, new KeepDistanceGoal());
    }

    public byte cast() {
        return entityData.get(DATA_CAST);
    }

    private void setCast(byte cast, int ticks) {
        this.entityData.set(DATA_CAST, cast);
        this.castTicks = ticks;
    }

    /** Where the circle is, only while a raise is being cast. */
    @Nullable
    public net.minecraft.world.phys.Vec3 ring() {
        // The circle field can outlive its cast, so it is reported only while a raise is running.
        return cast() == CAST_RAISE ? ring : null;
    }

    /** The last cast seen, for the model to pose the arms. */
    public byte castKindSeen() {
        return castSeen;
    }

    public float castPose(float partialTick) {
        return net.minecraft.util.Mth.lerp(partialTick, castPoseO, castPose);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // While not awake, any cast is dropped and nothing else runs, so cooldowns stand still
        // during sleep.
        if (!isAwake()) {
            if (cast() != CAST_NONE) {
                setCast(CAST_NONE, 0);
            }
            return;
        }
        LivingEntity target = getTarget();
        if (target != null && !target.isAlive()) {
            target = null;
        }

        if (raiseCooldown > 0) {
            raiseCooldown--;
        }
        if (hexCooldown > 0) {
            hexCooldown--;
        }
        if (jabCooldown > 0) {
            jabCooldown--;
        }
        // Mending runs every 8 seconds, whether or not there is a target.
        if (--mendCooldown <= 0) {
            mendCooldown = 8 * 20;
            UnwokenMagic.mendNearby(this);
        }

        // Sight is checked once here and used for the jab, the finish and new casts.
        boolean sees = target != null && getSensing().hasLineOfSight(target);

        // The jab can fire mid-cast; there are 30 ticks, a second and a half, between jabs.
        if (sees && jabCooldown == 0 && distanceToSqr(target) < JAB_RANGE * JAB_RANGE) {
            jabCooldown = 30;
            swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            doHurtTarget(target);
        }

        byte cast = cast();
        if (cast != CAST_NONE) {
            // The ring fills as the windup runs down.
            if (cast == CAST_RAISE && ring != null) {
                // Fill runs from 0 on the first tick after begin, when castTicks is 24, up to
                // 23/24 on the last tick.
                UnwokenMagic.raiseRing(this, ring, 1.0f - castTicks / (float) RAISE_WINDUP);
            }
            // The cast finishes on the 24th tick after begin for a raise, or the 20th for a hex;
            // begin's own tick is not counted.
            if (--castTicks > 0) {
                return;
            }
            // The cast is cleared first, so finish sets cooldowns on an idle priest and the synced
            // value is back to none before the effects land.
            setCast(CAST_NONE, 0);
            // A target out of sight at the end counts as gone: a hex is wasted and a raise
            // fizzles.
            finish(cast, sees ? target : null);
            return;
        }

        if (!sees || target == null || busy()) {
            return;
        }

        double distSq = distanceToSqr(target);
        // Hex is tried first, so when both are ready and in range, the hex wins.
        if (hexCooldown == 0 && distSq < HEX_RANGE * HEX_RANGE) {
            begin(CAST_HEX, HEX_WINDUP, target);
        } else if (raiseCooldown == 0 && distSq < RAISE_RANGE * RAISE_RANGE
                && target.onGround()) {
            // Only onto a target standing on the ground.
            begin(CAST_RAISE, RAISE_WINDUP, target);
        }
    }

    private void begin(byte cast, int windup, LivingEntity target) {
        setCast(cast, windup);
        // Navigation stops so the priest stands through the windup; the goal keeps it still after
        // that.
        getNavigation().stop();
        if (cast == CAST_RAISE) {
            // The circle is fixed where the target stood when the cast began.
            this.ring = target.position();
            this.playSound(UnwokenSounds.RAISE.get(), 1.5f, 1.0f);
        } else {
            this.playSound(UnwokenSounds.HEX.get(), 1.4f, 0.9f + random.nextFloat() * 0.2f);
        }
    }

    /**
     * The cast ran to its end. A raise only lifts a target still inside
     * the circle; otherwise it fizzles.
     */
    private void finish(byte cast, @Nullable LivingEntity target) {
        if (cast == CAST_HEX) {
            // The long cooldown is spent even when there is no target.
            hexCooldown = 20 * 20;
            if (target != null) {
                UnwokenMagic.hex(this, target);
            }
            return;
        }
        raiseCooldown = 10 * 20;
        net.minecraft.world.phys.Vec3 center = this.ring;
        // The circle is cleared before any effect, so a fresh raise never reuses it.
        this.ring = null;
        // The target must be seen and inside the cylinder at the end. With no circle, nothing is
        // shown.
        if (target != null && center != null && UnwokenMagic.inRing(target, center)) {
            UnwokenMagic.raise(this, target);
        } else if (center != null) {
            UnwokenMagic.raiseFizzles(this, center);
        }
    }

    @Override
    protected void onStruck(@Nullable LivingEntity attacker) {
        // Being hit breaks a running cast, with a shorter cooldown than a finished one.
        byte cast = cast();
        if (cast == CAST_NONE) {
            return;
        }
        // An interrupted raise waits 60 ticks instead of 200; an interrupted hex waits 80 instead
        // of 400.
        if (cast == CAST_RAISE) {
            if (ring != null) {
                UnwokenMagic.raiseFizzles(this, ring);
            }
            raiseCooldown = 60;
        } else {
            hexCooldown = 80;
        }
        this.ring = null;
        setCast(CAST_NONE, 0);
    }

    @Override
    protected void onSettle() {
        setCast(CAST_NONE, 0);
        ring = null;
    }

    // =========================================================
    // Client
    // =========================================================

    @Override
    protected void tickLooks() {
        super.tickLooks();
        byte cast = cast();
        if (cast != CAST_NONE) {
            // Keeps the last real cast, so the model knows which arm pose to fade out after the
            // value returns to none.
            castSeen = cast;
        }
        this.castPoseO = castPose;
        // The arms rise faster than they fall.
        this.castPose = net.minecraft.util.Mth.approach(castPose, cast != CAST_NONE ? 1.0f : 0.0f,
                cast != CAST_NONE ? 0.14f : 0.08f);

        if (cast != CAST_NONE) {
            UnwokenMagic.castingMotes(this, cast);
        }
    }

    @Override
    protected void showWork(byte work) {
        // Sets only the synced value; castTicks, the circle and the cooldowns are left as they
        // were.
        this.entityData.set(DATA_CAST, work);
    }

    /**
     * Keeps the priest at a distance from its target: backs away when
     * close, closes in when far or out of sight, and sidesteps now and
     * then in between. Stands still while casting.
     */
    private final class KeepDistanceGoal extends net.minecraft.world.entity.ai.goal.Goal {
        private int repath;

        KeepDistanceGoal() {
            // The MOVE and LOOK flags keep other goals that want to move or look from running at
            // the same time.
            setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = UnwokenPriestEntity.this.getTarget();
            return UnwokenPriestEntity.this.isAwake() && target != null && target.isAlive();
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            UnwokenPriestEntity.this.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticked every tick, so repath counts real ticks.
            return true;
        }

        @Override
        public void tick() {
            UnwokenPriestEntity self = UnwokenPriestEntity.this;
            LivingEntity target = self.getTarget();
            if (target == null) {
                return;
            }
            self.getLookControl().setLookAt(target, 30.0f, 30.0f);

            // Navigation is stopped on every tick of a cast, so any path started elsewhere is
            // dropped.
            if (self.cast() != CAST_NONE) {
                // Planted while casting.
                self.getNavigation().stop();
                return;
            }

            // repath starts at 0, so the first tick decides at once; after that, it decides every
            // 10 ticks.
            if (--repath > 0) {
                return;
            }
            repath = adjustedTickDelay(10);

            // Under 6 blocks it backs away and over 11 it closes in; in between, it may drift.
            double dist = self.distanceTo(target);
            boolean sees = self.getSensing().hasLineOfSight(target);
            // Too close and in sight: back away.
            if (dist < 6.0 && sees) {
                // Picks a random spot up to 10 blocks across and 4 up or down, away from the
                // target. If none is found, the priest stays put this round.
                net.minecraft.world.phys.Vec3 away = net.minecraft.world.entity.ai.util.DefaultRandomPos.getPosAway(
                        self, 10, 4, target.position());
                if (away != null) {
                    self.getNavigation().moveTo(away.x, away.y, away.z, 1.2);
                }
            } else if (dist > 11.0 || !sees) {
                // Too far or out of sight: close in.
                self.getNavigation().moveTo(target, 1.0);
            } else if (self.getNavigation().isDone() && self.random.nextInt(3) == 0) {
                // A slow sidestep that does not bring it nearer than six blocks.
                net.minecraft.world.phys.Vec3 aside = net.minecraft.world.entity.ai.util.DefaultRandomPos.getPos(self, 5, 2);
                // The spot is taken only when it lies more than 6 blocks from the target.
                if (aside != null && aside.distanceTo(target.position()) > 6.0) {
                    self.getNavigation().moveTo(aside.x, aside.y, aside.z, 0.8);
                }
            }
        }
    }
}
