/*
 * Groups the thrall's movement and melee goals around one reach rule. inReach decides from the
 * current order whether a target is near enough to the post or owner to engage, and Melee and the
 * goals in ThrallTargetGoals consult it. HoldSpot, Patrol and FollowOwner each steer navigation
 * for certain orders: STAY walks back to the post, GUARD wanders around it and returns when far,
 * FOLLOW and working FETCH without a post trail the owner. somewhereNear supplies random walkable
 * patrol points around a post.
 */
package com.pelnovex.binding.thrall.ai;

import com.pelnovex.binding.thrall.ThrallEntity;
import com.pelnovex.binding.thrall.ThrallOrder;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/** Movement and melee goals for thralls, plus the shared reach check. */
public final class ThrallGoals {

    private ThrallGoals() { }

    /** Engaging and continuing to fight is only done within reach of the post, or near the owner
     *  when there is no post. An attack order is never limited.
     */
    public static boolean inReach(ThrallEntity thrall, @Nullable LivingEntity target) {

        // A null target is never in reach, and ATTACK skips every distance check.
        if(target == null) return false;
        ThrallOrder order = thrall.order();
        if(order == ThrallOrder.ATTACK) return true;

        BlockPos spot = thrall.spot();
        // With a post and any order but FOLLOW, the target must lie within leash() blocks of the
        // post's bottom center; with leash 12, a target 11 blocks away passes since 121 < 144.
        if(spot != null && order != ThrallOrder.FOLLOW) {
            double leash = thrall.leash();
            return target.distanceToSqr(Vec3.atBottomCenterOf(spot)) < leash * leash;
        }
        // Otherwise the thrall itself, not the target, is measured against the owner at 24 blocks,
        // and the test passes outright when there is no owner.
        Player owner = thrall.owner();
        return owner == null || thrall.distanceToSqr(owner) < 24 * 24;
    }

    private static final double OWNER_LEASH = 24;

    /** Melee only counts within reach of the post / side. Also releases the target that wandered off so
     *  the Thrall does not walk there on its own.
     */
    public static final class Melee extends MeleeAttackGoal {

        private final ThrallEntity thrall;

        public Melee(ThrallEntity thrall) {

            // Speed 1.2; true keeps the chase going even when the target is out of sight.
            super(thrall, 1.2, true);
            this.thrall = thrall;
        }

        @Override
        public boolean canUse() {

            return super.canUse() && inReach(thrall, thrall.getTarget());
        }

        @Override
        public boolean canContinueToUse() {

            return super.canContinueToUse() && inReach(thrall, thrall.getTarget());
        }

        @Override
        public void stop() {

            // The target is read before super.stop() because the base stop may clear it; one that
            // has left reach is dropped so the thrall does not keep walking after it.
            LivingEntity target = thrall.getTarget();
            super.stop();
            if(target != null && !inReach(thrall, target)) thrall.setTarget(null);
        }
    }

    /** Pulls a staying Thrall back to its post when it has drifted off it; retries later if no path is found. */
    public static final class HoldSpot extends Goal {

        private final ThrallEntity thrall;
        /**
         * Tick count before which canUse refuses, set 40 ticks ahead after a failed path; zero at
         * first, so the first check is not delayed.
         */
        private int retryAt;

        public HoldSpot(ThrallEntity thrall) {

            this.thrall = thrall;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        /**
         * More than one block from the post center (squared distance over 1) counts as off the
         * spot.
         */
        private boolean offSpot() {

            return thrall.order() == ThrallOrder.STAY
                && thrall.spot() != null
                && thrall.position().distanceToSqr(thrall.spotCenter()) > 1;
        }

        @Override
        public boolean canUse() {

            return thrall.tickCount >= retryAt && offSpot();
        }

        @Override
        public boolean canContinueToUse() {

            return offSpot() && !thrall.getNavigation().isDone();
        }

        @Override
        public void start() {

            Vec3 spot = thrall.spotCenter();
            // moveTo returns false when no path is found; navigation is then done, so the goal
            // ends and canUse waits 40 ticks before trying again.
            if(!thrall.getNavigation().moveTo(spot.x, spot.y, spot.z, 1)) retryAt = thrall.tickCount + 40;
        }

        @Override
        public void stop() {

            thrall.getNavigation().stop();
        }
    }

    /** Walks a guard around its post every so often, and back to it when it has strayed too far. */
    public static final class Patrol extends Goal {

        /**
         * Radius in blocks of the patrol points picked around the post.
         */
        private static final int ROUND = 8;

        private final ThrallEntity thrall;
        private @Nullable Vec3 to;
        private boolean returning;

        public Patrol(ThrallEntity thrall) {

            this.thrall = thrall;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {

            BlockPos spot = thrall.spot();
            if(thrall.order() != ThrallOrder.GUARD || spot == null) return false;

            // Beyond ten blocks from the post the thrall heads straight back at speed 1; otherwise
            // a wander at speed 0.7 starts only on about one check in reducedTickDelay(70).
            returning = thrall.position().distanceToSqr(thrall.spotCenter()) > 10 * 10;
            if(returning) {
                to = thrall.spotCenter();
            } else {
                if(thrall.getRandom().nextInt(reducedTickDelay(70)) != 0) return false;
                to = somewhereNear(thrall, spot, ROUND);
            }
            // somewhereNear may return null, in which case no patrol starts.
            return to != null;
        }

        @Override
        public boolean canContinueToUse() {

            return thrall.order() == ThrallOrder.GUARD && !thrall.getNavigation().isDone();
        }

        @Override
        public void start() {

            if(to != null) thrall.getNavigation().moveTo(to.x, to.y, to.z, returning ? 1 : 0.7);
        }

        @Override
        public void stop() {

            to = null;
            thrall.getNavigation().stop();
        }
    }

    /** Keeps the Thrall near its owner on FOLLOW and on FETCH without a post. Water is not avoided
     *  while following.
     */
    public static final class FollowOwner extends Goal {

        private final ThrallEntity thrall;
        private @Nullable Player owner;
        private int repath;
        private float waterCost;

        public FollowOwner(ThrallEntity thrall) {

            this.thrall = thrall;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Zero disables following; otherwise the owner must be at least this far away before it
         * starts: 6 blocks on FOLLOW, 13 on working FETCH without a post, leaving room for
         * FetchGoal's ten-block search around the owner.
         */
        private double startDistance() {

            ThrallOrder order = thrall.order();
            if(order == ThrallOrder.FOLLOW) return 6;
            if(order == ThrallOrder.FETCH && thrall.spot() == null && thrall.working()) return 13;
            return 0;
        }

        @Override
        public boolean canUse() {

            double start = startDistance();
            Player owner = thrall.owner();
            // A thrall that is riding or leashed does not follow.
            if(start == 0 || owner == null || thrall.isPassenger() || thrall.isLeashed()) return false;
            if(thrall.distanceToSqr(owner) < start * start) return false;

            this.owner = owner;
            return true;
        }

        @Override
        public boolean canContinueToUse() {

            // Following ends within 2.5 blocks of the owner, when navigation finishes, when the
            // owner dies, turns spectator or changes level, or once the order no longer calls for
            // following.
            return owner != null
                && owner.isAlive()
                && !owner.isSpectator()
                && owner.level() == thrall.level()
                && startDistance() > 0
                && !thrall.getNavigation().isDone()
                && thrall.distanceToSqr(owner) > 2.5 * 2.5;
        }

        @Override
        public void start() {

            repath = 0;
            // The old water malus is saved here and restored in stop; if the two fall out of step,
            // the thrall keeps ignoring water after following ends.
            waterCost = thrall.getPathfindingMalus(PathType.WATER);
            thrall.setPathfindingMalus(PathType.WATER, 0);
        }

        @Override
        public void stop() {

            owner = null;
            thrall.getNavigation().stop();
            thrall.setPathfindingMalus(PathType.WATER, waterCost);
        }

        @Override
        public void tick() {

            Player owner = this.owner;
            if(owner == null) return;
            thrall.getLookControl().setLookAt(owner, 10, thrall.getMaxHeadXRot());

            // The path is refreshed every ten ticks; between refreshes only the look target
            // updates.
            if(--repath > 0) return;
            repath = adjustedTickDelay(10);
            // A successful blink replaces walking for this refresh; otherwise the thrall paths at
            // speed 1.3 beyond twelve blocks and 1 within.
            if(thrall.shouldBlinkTo(owner) && thrall.blinkTo(owner)) return;
            thrall.getNavigation().moveTo(owner, thrall.distanceToSqr(owner) > 12 * 12 ? 1.3 : 1);
        }
    }

    /** A random walkable block a few steps from the post. */
    static @Nullable Vec3 somewhereNear(ThrallEntity thrall, BlockPos spot, int radius) {

        RandomSource random = thrall.getRandom();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Up to ten random offsets in a square of side 2 * radius + 1, keeping only those inside
        // the circle; with radius 8, dx = 6 and dz = 6 is rejected since 72 > 64.
        for(int attempt = 0; attempt < 10; ++attempt) {
            int dx = random.nextIntBetweenInclusive(-radius, radius);
            int dz = random.nextIntBetweenInclusive(-radius, radius);
            if(dx * dx + dz * dz > radius * radius) continue;

            // Each column is scanned from two above the post down to three below and takes the
            // highest walkable block; null when all ten attempts fail.
            for(int dy = 2; dy >= -3; --dy) {
                pos.set(spot.getX() + dx, spot.getY() + dy, spot.getZ() + dz);
                if(WalkNodeEvaluator.getPathTypeStatic(thrall, pos) == PathType.WALKABLE) return Vec3.atBottomCenterOf(pos);
            }
        }
        return null;
    }
}
