/*
 * Picks what a thrall attacks through target goals, each active for certain orders. Ordered pins
 * the target to the ordered one under ATTACK. DefendSelf, DefendOwner and AssistOwner react to
 * damage dealt to the thrall, to the owner, or by the owner. GuardArea scans for hostile mobs near
 * a GUARD post. Every goal except Ordered checks ThrallGoals.inReach while continuing, so only
 * ATTACK chases without a distance limit.
 */
package com.pelnovex.binding.thrall.ai;

import com.pelnovex.binding.thrall.ThrallEntity;
import com.pelnovex.binding.thrall.ThrallOrder;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/** Target selection for thralls, based on the order. FOLLOW and FETCH without a post fight at the
 *  owner's side; guards keep their post clear; ATTACK goes for the ordered target.
 */
public final class ThrallTargetGoals {

    private ThrallTargetGoals() { }

    /** Whether the Thrall fights at its owner's side. */
    private static boolean atSide(ThrallEntity thrall) {

        // FETCH counts only without a post, whether or not the thrall is working.
        ThrallOrder order = thrall.order();
        return order == ThrallOrder.FOLLOW
            || order == ThrallOrder.FETCH && thrall.spot() == null;
    }

    /** Fight what the owner ordered, for as long as the attack order stands. */
    public static final class Ordered extends TargetGoal {

        private final ThrallEntity thrall;

        public Ordered(ThrallEntity thrall) {

            // false: the base TargetGoal does not require the target to stay visible.
            super(thrall, false);
            this.thrall = thrall;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {

            if(thrall.order() != ThrallOrder.ATTACK) return false;
            targetMob = thrall.orderTarget();
            return targetMob != null;
        }

        @Override
        public boolean canContinueToUse() {

            // The base TargetGoal checks are bypassed entirely, and the target is set again on
            // each check so no other goal can swap it while the order stands; the goal ends when
            // the order changes or orderTarget returns null.
            LivingEntity target = thrall.order() == ThrallOrder.ATTACK ? thrall.orderTarget() : null;
            if(target == null) return false;
            targetMob = target;
            thrall.setTarget(target);
            return true;
        }

        @Override
        public void start() {

            thrall.setTarget(targetMob);
            super.start();
        }
    }

    /** Strikes back at whatever hurt the Thrall, but only within reach, so nothing can lure it away. */
    public static final class DefendSelf extends HurtByTargetGoal {

        private final ThrallEntity thrall;

        public DefendSelf(ThrallEntity thrall) {

            super(thrall);
            this.thrall = thrall;
        }

        @Override
        public boolean canUse() {

            // The attacker's reach is checked when starting; after that, the current target's
            // reach is checked.
            return super.canUse() && ThrallGoals.inReach(thrall, thrall.getLastHurtByMob());
        }

        @Override
        public boolean canContinueToUse() {

            return super.canContinueToUse() && ThrallGoals.inReach(thrall, thrall.getTarget());
        }
    }

    /** Turns on whatever last hurt the owner, while at the owner's side. */
    public static final class DefendOwner extends TargetGoal {

        private final ThrallEntity thrall;
        private @Nullable LivingEntity attacker;
        /**
         * Owner's hurt timestamp already acted on; canUse fires only when the owner's timestamp
         * differs, so one hit starts this goal at most once.
         */
        private int timestamp;

        public DefendOwner(ThrallEntity thrall) {

            super(thrall, false);
            this.thrall = thrall;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {

            Player owner = thrall.owner();
            if(owner == null || !atSide(thrall)) return false;

            attacker = owner.getLastHurtByMob();
            return owner.getLastHurtByMobTimestamp() != timestamp
                && attacker != null
                && thrall.wantsToAttack(attacker)
                && canAttack(attacker, TargetingConditions.DEFAULT)
                && ThrallGoals.inReach(thrall, attacker);
        }

        @Override
        public boolean canContinueToUse() {

            return atSide(thrall)
                && super.canContinueToUse()
                && ThrallGoals.inReach(thrall, thrall.getTarget());
        }

        @Override
        public void start() {

            thrall.setTarget(attacker);
            targetMob = attacker;
            Player owner = thrall.owner();
            // Recording the timestamp here, not in canUse, means a candidate that never started
            // can still trigger later.
            if(owner != null) timestamp = owner.getLastHurtByMobTimestamp();
            super.start();
        }
    }

    /** Joins in on whatever the owner last hit, while at the owner's side. */
    public static final class AssistOwner extends TargetGoal {

        private final ThrallEntity thrall;
        private @Nullable LivingEntity victim;
        /**
         * Owner's last-hit timestamp already acted on, compared in canUse the same way as in
         * DefendOwner.
         */
        private int timestamp;

        public AssistOwner(ThrallEntity thrall) {

            super(thrall, false);
            this.thrall = thrall;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {

            Player owner = thrall.owner();
            if(owner == null || !atSide(thrall)) return false;

            victim = owner.getLastHurtMob();
            return owner.getLastHurtMobTimestamp() != timestamp
                && victim != null
                && thrall.wantsToAttack(victim)
                && canAttack(victim, TargetingConditions.DEFAULT)
                && ThrallGoals.inReach(thrall, victim);
        }

        @Override
        public boolean canContinueToUse() {

            return atSide(thrall)
                && super.canContinueToUse()
                && ThrallGoals.inReach(thrall, thrall.getTarget());
        }

        @Override
        public void start() {

            thrall.setTarget(victim);
            targetMob = victim;
            Player owner = thrall.owner();
            if(owner != null) timestamp = owner.getLastHurtMobTimestamp();
            super.start();
        }
    }

    /** A guard attacks hostile mobs that come near its post on its own. */
    public static final class GuardArea extends NearestAttackableTargetGoal<Mob> {

        /**
         * Distance in blocks from the post center within which a hostile mob is picked up.
         */
        private static final double REACH = 14;

        private final ThrallEntity thrall;

        public GuardArea(ThrallEntity thrall) {

            // Interval 10 gives a random chance of about one search every ten polls; true requires
            // line of sight, and false skips the base reachability check.
            super(thrall, Mob.class, 10, true, false,
                target -> target instanceof Enemy
                    && thrall.wantsToAttack(target)
                    && target.distanceToSqr(thrall.spotCenter()) < REACH * REACH
                    && !friendly(thrall, target));
            this.thrall = thrall;
        }

        /** Whether an owned monster near the post should be left alone. */
        private static boolean friendly(ThrallEntity thrall, LivingEntity target) {
            if(target instanceof OwnableEntity pet && pet.getOwnerUUID() != null) {
                // An ownable entity that is not a Mob has no target, so it is always spared; an
                // owned monster chasing some third mob is also left alone.
                LivingEntity after = target instanceof Mob mob ? mob.getTarget() : null;

                // Only treated as hostile while it goes for this Thrall or its owner.
                return after == null || after != thrall && after != thrall.owner();
            }
            return false;
        }

        @Override
        public boolean canUse() {

            // GUARD without a post never searches, since the predicate measures from spotCenter.
            return thrall.order() == ThrallOrder.GUARD && thrall.spot() != null && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {

            return thrall.order() == ThrallOrder.GUARD
                && super.canContinueToUse()
                && ThrallGoals.inReach(thrall, thrall.getTarget());
        }

        /**
         * Widens the base search box to 20 blocks, though the predicate keeps only mobs within 14
         * blocks of the post.
         */
        @Override
        protected double getFollowDistance() {

            return 20;
        }
    }
}
