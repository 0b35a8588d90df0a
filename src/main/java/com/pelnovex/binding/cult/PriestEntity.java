package com.pelnovex.binding.cult;

import com.pelnovex.binding.registry.ModParticles;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The leader of a cult. Priests periodically mend the cultists near them, cast
 * their cult's spell or a hex at a visible target, and lash out at targets that
 * come within close range.
 *
 * <p>Casting is telegraphed: the priest stops moving, the cast pose
 * ({@link #castPose}) eases towards 1 while the windup counts down, and only then
 * is the spell released ({@link #finish}), followed by a cooldown.
 */
public class PriestEntity extends CultistEntity {
    /** {@link #cast} value: not casting. */
    public static final byte CAST_NONE = 0;
    /** {@link #cast} value: winding up the cult's spell. */
    public static final byte CAST_SPELL = 1;
    /** {@link #cast} value: winding up a hex. */
    public static final byte CAST_HEX = 2;

    /**
     * Windups are server ticks counted down in customServerAiStep; the cast set up on tick N
     * releases on tick N+24, or N+32 for a hex.
     */
    private static final int SPELL_WINDUP = 24;   // ticks the charge telegraphs before release
    private static final int HEX_WINDUP = 32;
    /**
     * Ranges are compared squared against distanceToSqr. Within 14 blocks a ready hex wins over
     * the spell; from 14 to 16 blocks only the spell can start.
     */
    private static final double SPELL_RANGE = 16.0;
    private static final double HEX_RANGE = 14.0;
    /**
     * Compared as 2.6 * 2.6 = 6.76 squared blocks.
     */
    private static final double LASH_RANGE = 2.6;

    /** Byte {@link #cast} this entity is currently channelling (client + server). */
    private static final EntityDataAccessor<Byte> DATA_CAST = SynchedEntityData.defineId(
            PriestEntity.class, EntityDataSerializers.BYTE);

    /** Ticks left on the current charge; the cast runs through this and then fires. */
    private int castTicks;
    /** Ticks until another ranged spell (initial delay before the first). */
    private int spellCooldown = 40;
    /**
     * Initial delays before the first hex and the first mend; finish and customServerAiStep later
     * reset them to random ranges.
     */
    private int hexCooldown = 100;
    private int mendCooldown = 80;
    /** Cooldown between close-range lashes. */
    private int lashCooldown;
    /** Eased cast-animation pose (0..1), advanced client-side. */
    private float castPose;
    /**
     * Previous tick's castPose, kept so castPose(partialTick) can interpolate between ticks.
     */
    private float castPoseO;

    public PriestEntity(EntityType<? extends PriestEntity> type, Level level, Cult cult) {
        super(type, level, cult);
        this.xpReward = 15;
    }

    /** Priest stats. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 34.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts at CAST_NONE, so a new or freshly loaded priest is never mid-cast. castTicks is
        // not synced or saved, so clients only ever see this byte.
        builder.define(DATA_CAST, CAST_NONE);
    }

    @Override
    protected void addFightingGoals() {
        // Does not call super, so this hook adds only the keep-distance goal.
        this.goalSelector.addGoal(2, new KeepDistanceGoal());
    }

    // --- Casting ------------------------------------------------------------

    public byte cast() {
        return this.entityData.get(DATA_CAST);
    }

    /** Sets the synced cast state and the ticks left on its windup. */
    private void setCast(byte value, int windup) {
        this.entityData.set(DATA_CAST, value);
        // castTicks exists only on the server side of the logic; clients read the synced byte and
        // never this counter.
        this.castTicks = windup;
    }

    /** Eased 0..1 arm-raise for smooth rendering. */
    public float castPose(float partialTick) {
        // partialTick runs 0..1 between the previous and current tick pose.
        return Mth.lerp(partialTick, this.castPoseO, this.castPose);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        LivingEntity target = this.getTarget();
        // A dead target counts as no target. There is no lash and no new cast, and a cast already
        // winding up releases at nothing.
        if (target != null && !target.isAlive()) {
            target = null;
        }
        // Cooldowns stop at 0 and stay there until finish or a lash re-arms them.
        if (this.spellCooldown > 0) {
            this.spellCooldown--;
        }
        if (this.hexCooldown > 0) {
            this.hexCooldown--;
        }
        if (this.lashCooldown > 0) {
            this.lashCooldown--;
        }
        // Mending runs with or without a target. After each mend the next comes 120..199 ticks
        // later.
        if (--this.mendCooldown <= 0) {
            this.mendCooldown = 120 + this.random.nextInt(80);
            CultMagic.mendNearby(this);
        }

        // One line-of-sight check per tick is reused for the lash, the release and the start of a
        // cast.
        boolean sees = target != null && this.getSensing().hasLineOfSight(target);

        // A visible target within reach gets struck directly, independent of
        // any spell being wound up.
        if (sees && this.lashCooldown == 0 && this.distanceToSqr(target) < LASH_RANGE * LASH_RANGE) {
            // The lash ignores the cast state, so a priest can strike while winding up a spell.
            this.lashCooldown = 30;
            this.swing(InteractionHand.MAIN_HAND);
            this.doHurtTarget(target);
        }

        byte cast = this.cast();
        if (cast != CAST_NONE) {
            // Mid-cast: count the charge down, then release at the target if still visible.
            if (--this.castTicks > 0) {
                // While winding up, returning here also blocks any new cast from starting.
                return;
            }
            // The state is cleared before the release. A target lost from sight still consumes the
            // cast and arms its cooldown in finish.
            this.setCast(CAST_NONE, 0);
            this.finish(cast, sees ? target : null);
            return;
        }

        // Idle: only start a cast when the target is in sight and we're not chanting.
        if (!sees || this.isChanting()) {
            // isChanting() blocks only the start of a cast; a cast already under way still
            // completes above.
            return;
        }
        // Both cooldowns are checked here, so at most one cast starts per tick.
        double distSq = this.distanceToSqr(target);
        if (this.hexCooldown == 0 && distSq < HEX_RANGE * HEX_RANGE) {
            this.begin(CAST_HEX, HEX_WINDUP);
        } else if (this.spellCooldown == 0 && distSq < SPELL_RANGE * SPELL_RANGE) {
            this.begin(CAST_SPELL, SPELL_WINDUP);
        }
    }

    /** Begin telegraphing a cast: set the state, stop moving and play the cult's cast sound. */
    private void begin(byte cast, int windup) {
        this.setCast(cast, windup);
        // KeepDistanceGoal also stops navigation every tick while the cast byte is set; this
        // covers the tick on which the cast begins.
        this.getNavigation().stop();
        // Pitch is random in 0.9..1.1.
        this.playSound(this.cult().cast(), 1.4f, 0.9f + this.random.nextFloat() * 0.2f);
    }

    /** Release the spell once the charge completes, then arm the cooldown. */
    private void finish(byte cast, @Nullable LivingEntity target) {
        // Any non-hex cast value is treated as the spell.
        if (cast == CAST_HEX) {
            // The hex cooldown re-arms at 220..339 ticks and the spell at 70..119, counted from
            // the release.
            this.hexCooldown = 220 + this.random.nextInt(120);
            if (target != null) {
                CultMagic.hex(this, target);
            }
        } else {
            this.spellCooldown = 70 + this.random.nextInt(50);
            if (target != null) {
                CultMagic.spell(this, target);
            }
        }
    }

    // --- Client tick: charge animation + cult motes -------------------------

    @Override
    protected int dripChance() {
        return 4;
    }

    @Override
    public void tick() {
        super.tick();
        // Pose easing and particles are client-only; the server has nothing to do here.
        if (!this.level().isClientSide) {
            return;
        }
        byte cast = this.cast();
        this.castPoseO = this.castPose;
        // The pose rises by 0.12 per tick, reaching 1 in 9 ticks, and falls by 0.08, taking 13
        // ticks. This is well inside the 24-tick spell windup.
        this.castPose = Mth.approach(this.castPose, cast != CAST_NONE ? 1f : 0f, cast != CAST_NONE ? 0.12f : 0.08f);

        if (cast != CAST_NONE) {
            this.castingMotes(cast);
        } else if (this.cult() == Cult.WATCHFUL && this.tickCount % 12 == 0) {
            // Ambient motes appear only while not casting. They form a ring of radius 0.45 just
            // below the top of the bounding box.
            double a = this.random.nextDouble() * Math.PI * 2;
            this.level().addParticle(ParticleTypes.REVERSE_PORTAL,
                    this.getX() + Math.cos(a) * 0.45, this.getY() + this.getBbHeight() - 0.25,
                    this.getZ() + Math.sin(a) * 0.45, 0, 0, 0);
        } else if (this.cult() == Cult.FLESH_WED && this.tickCount % 20 == 0) {
            Vec3 hand = this.hand(false);
            this.level().addParticle(ModParticles.BLOOD_DRIP.get(), hand.x, hand.y - 0.1, hand.z, 0, 0, 0);
        }
    }

    /** Around-the-staff-tip and raised-hand motes while a cast is wound up. */
    private void castingMotes(byte cast) {
        // The leading hand and the staff tip anchor the cast effects; staffHead follows the
        // current castPose.
        Vec3 hand = this.hand(true);
        Vec3 head = this.staffHead();
        switch (cult()) {
            case WATCHFUL -> {
                for (int i = 0; i < 2; i++) {
                    this.level().addParticle(ParticleTypes.ENCHANT,
                            head.x, head.y, head.z,
                            (this.random.nextDouble() - 0.5) * 2.4, (this.random.nextDouble() - 0.3) * 1.6, (this.random.nextDouble() - 0.5) * 2.4);
                }
                if (this.tickCount % 2 == 0) {
                    this.dust(hand, 0.2);
                }
            }
            case DROWNED -> {
                // Water falls from the hand, bubbles pop at the staff tip; hexes add a hand-glow.
                this.level().addParticle(ParticleTypes.FALLING_WATER, hand.x + this.jitter(0.15), hand.y, hand.z + this.jitter(0.15), 0, 0, 0);
                if (this.tickCount % 2 == 0) {
                    this.level().addParticle(ParticleTypes.BUBBLE_POP,
                            head.x + this.jitter(0.3), head.y + this.jitter(0.3), head.z + this.jitter(0.3), 0, 0.03, 0);
                }
                if (cast == CAST_HEX && this.tickCount % 3 == 0) {
                    this.dust(hand, 0.25);
                }
            }
            case FLESH_WED -> {
                // Blood drips from the hand and spits from the staff tip; hexes add a hand-glow.
                this.level().addParticle(ModParticles.BLOOD_DRIP.get(), hand.x + this.jitter(0.1), hand.y, hand.z + this.jitter(0.1), 0, 0, 0);
                if (this.tickCount % 3 == 0) {
                    this.level().addParticle(ModParticles.BLOOD.get(), head.x, head.y, head.z, this.jitter(0.05), 0.02, this.jitter(0.05));
                }
                if (cast == CAST_HEX && this.tickCount % 3 == 0) {
                    this.dust(hand, 0.25);
                }
            }
            // Cults without a case here show no casting motes.
            default -> { }
        }
    }

    /** A small coloured cloud in the cult's tint at {@code at}. */
    private void dust(Vec3 at, double spread) {
        Vector3f colour = this.cult().colour();
        this.level().addParticle(new DustParticleOptions(colour, 1.0f),
                at.x + this.jitter(spread), at.y + this.jitter(spread), at.z + this.jitter(spread), 0, 0.02, 0);
    }

    private double jitter(double spread) {
        // Uniform in [-spread, spread).
        return (this.random.nextDouble() - 0.5) * 2.0 * spread;
    }

    /** World position of a hand, used to anchor held effects. {@code leading} picks the raised casting hand. */
    private Vec3 hand(boolean leading) {
        // (fx, fz) is the forward unit vector from body yaw and (-fz, fx) the sideways one. At yaw
        // 0, forward is +Z and the leading hand sits 0.4 toward +X and 0.15 forward.
        float facing = this.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(facing);
        double fz = Mth.cos(facing);
        double side = leading ? -0.4 : 0.4;
        // The leading hand sits 0.25 above the bounding box top as a raised hand; the other sits
        // at 45% of the height.
        double up = leading ? this.getBbHeight() + 0.25 : this.getBbHeight() * 0.45;
        return this.position().add(-fz * side + fx * 0.15, up, fx * side + fz * 0.15);
    }

    /** The world position of the staff's tip, so cast FX move forward with the raise. */
    private Vec3 staffHead() {
        float facing = this.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(facing);
        double fz = Mth.cos(facing);
        double side = 0.4;
        // Reach grows from 0.35 at rest to 0.95 at full cast pose. It uses this tick's pose, not
        // the interpolated one.
        double reach = 0.35 + 0.6 * this.castPose;
        return this.position().add(-fz * side + fx * reach, this.getBbHeight() * 0.95, fx * side + fz * reach);
    }

    /**
     * Holds the priest at range while fighting: back off below
     * {@code MIN_DISTANCE}, close in above {@code MAX_DISTANCE} or without line of
     * sight, and occasionally step aside within the band. While a spell is being
     * cast the priest only looks at the target and stands still.
     */
    private final class KeepDistanceGoal extends Goal {
        /**
         * These are plain distances, not squared; the band is 6..12 blocks.
         */
        private static final double MIN_DISTANCE = 6.0;
        private static final double MAX_DISTANCE = 12.0;
        private int repath;

        KeepDistanceGoal() {
            // Claims MOVE and LOOK, so goals needing either can't steer the priest while this
            // runs, subject to goal priorities.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = PriestEntity.this.getTarget();
            // Chanting ends the goal, which lets other goals take over movement.
            return target != null && target.isAlive() && !PriestEntity.this.isChanting();
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            // Stops leftover paths from carrying the priest on after the goal ends.
            PriestEntity.this.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Looking and the stand-still-while-casting rule are applied every tick, not at the
            // reduced goal rate.
            return true;
        }

        @Override
        public void tick() {
            PriestEntity priest = PriestEntity.this;
            LivingEntity target = priest.getTarget();
            if (target == null) {
                return;
            }
            // The priest keeps facing the target even mid-cast, so the release faces it.
            priest.getLookControl().setLookAt(target, 30f, 30f);

            // Charging a spell: stand still so the pose + cast-FX read.
            if (priest.cast() != CAST_NONE) {
                priest.getNavigation().stop();
                return;
            }

            // repath starts at 0, so the first tick decides at once; after that about every 10
            // ticks.
            if (--this.repath > 0) {
                return;
            }
            this.repath = this.adjustedTickDelay(10);

            double distance = priest.distanceTo(target);
            boolean canSee = priest.getSensing().hasLineOfSight(target);
            if (distance < MIN_DISTANCE && canSee) {
                // Looks up to 12 blocks horizontally and 5 vertically away from the target. On
                // null the priest simply holds this round.
                Vec3 away = DefaultRandomPos.getPosAway(priest, 12, 5, target.position());
                if (away != null) {
                    priest.getNavigation().moveTo(away.x, away.y, away.z, 1.25);
                }
            } else if (distance > MAX_DISTANCE || !canSee) {
                // The priest also closes in when the target is out of sight, to regain line of
                // sight for casting.
                priest.getNavigation().moveTo(target, 1.0);
            } else if (priest.getNavigation().isDone() && priest.random.nextInt(3) == 0) {
                // Sidesteps happen on 1 tick in 3 when idle. A spot within MIN_DISTANCE of the
                // target is rejected so the step never closes the gap.
                Vec3 aside = DefaultRandomPos.getPos(priest, 5, 2);
                if (aside != null && aside.distanceTo(target.position()) > MIN_DISTANCE) {
                    priest.getNavigation().moveTo(aside.x, aside.y, aside.z, 0.8);
                }
            }
        }
    }
}
