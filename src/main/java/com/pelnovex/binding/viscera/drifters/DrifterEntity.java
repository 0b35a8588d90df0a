/*
 * An abstract Monster base that turns both drifters into gravity-free swimmers. A goal sets a
 * wanted position, DriftControl turns that into one velocity nudge per tick, and travel() moves by
 * the stored velocity and then applies drag. Subclasses supply canHunt and huntPoint, which
 * DriftToTargetGoal uses to steer straight at a visible target when it is close and to pathfind
 * otherwise. DriftAroundGoal runs only when there is no huntable target and glides to a free point
 * found by openSpot. The static helpers decide who counts as an intruder and where natural spawns
 * may happen.
 */
package com.pelnovex.binding.viscera.drifters;

import com.pelnovex.binding.registry.ModDimensions;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared base for the free-swimming drifters. Neither walks: both use flying navigation and
 * override travel() into plain 3-D inertia with drag. No gravity; water, lava and fire are
 * unpathable.
 */
public abstract class DrifterEntity extends Monster {

    /**
     * Velocity kept each tick in air. DriftControl scales its push by (1-DRAG)/DRAG, so a push
     * renewed every tick settles at v = (v+p)·0.91, which gives v = speed. For speed 0.1 the push
     * is about 0.0099 and the mob tops out at 0.1 blocks per tick.
     */
    private static final double DRAG = 0.91D;

    protected DrifterEntity(EntityType<? extends DrifterEntity> type, Level level) {
        super(type, level);
        // The custom control is needed because travel() ignores the travel vector, so velocity
        // changes have to come from DriftControl.
        this.moveControl = new DriftControl(this);
        this.setNoGravity(true);
        // A malus of -1 makes the flying navigation treat water, lava and fire cells as
        // impassable, which keeps paths out of fluids.
        this.setPathfindingMalus(PathType.WATER, -1.0F);
        this.setPathfindingMalus(PathType.LAVA, -1.0F);
        this.setPathfindingMalus(PathType.DANGER_FIRE, -1.0F);
        this.setPathfindingMalus(PathType.DAMAGE_FIRE, -1.0F);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Paths may pass through open doorways but never open doors and never float on fluids.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(false);
        navigation.setCanPassDoors(true);
        return navigation;
    }

    /** What does this drifter want to eat? Decided per species. */
    protected abstract boolean canHunt(LivingEntity entity);

    /** The point this drifter steers toward while hunting the target. */
    protected abstract Vec3 huntPoint(LivingEntity target);

    @Override
    public void travel(Vec3 travelVector) {
        // Only the side that simulates the mob moves it. Drag is 0.6 inside a liquid and DRAG
        // elsewhere, so a drifter that enters fluid slows down quickly.
        if (this.isControlledByLocalInstance()) {
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(this.getDeltaMovement().scale(this.isInLiquid() ? 0.6D : DRAG));
        }
        // Runs on both sides so the limb animation follows whatever movement actually happened.
        this.calculateEntityAnimation(false);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Drifters never take fall damage, whatever the distance.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // air feels no ground
    }

    @Override
    public boolean onClimbable() {
        // Ladders and vines never grab a drifter, so climbing motion can't disturb the drift.
        return false;
    }

    @Override
    protected MovementEmission getMovementEmission() {
        // Movement emits game events such as vibrations but no step sounds.
        return MovementEmission.EVENTS;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Portals never carry a drifter to another level.
        return false;
    }

    // ----- hunting: who counts as "intruder" -----

    public static boolean isIntruder(LivingEntity entity) {
        // Dead entities and armor stands are never intruders.
        if (!entity.isAlive() || entity instanceof ArmorStand) return false;
        // A player counts only outside creative and spectator modes.
        if (entity instanceof Player player) return !player.isCreative() && !player.isSpectator();
        // Any other entity counts unless it is itself a drifter or its type carries the natives
        // tag.
        return !(entity instanceof DrifterEntity) && !entity.getType().is(DrifterEntities.NATIVES);
    }

    /** Natural spawning: in the Viscera dimension outside fluids, never on peaceful; spawners always pass. */
    public static boolean checkDrifterSpawnRules(EntityType<? extends DrifterEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Peaceful is checked first, so even spawners fail on peaceful.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (MobSpawnType.isSpawner(spawnType)) return true;
        // A natural spawn needs the Viscera dimension and no fluid at the spawn block or the block
        // above it.
        return level.getLevel().dimension() == ModDimensions.VISCERA
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }

    // ----- shared wander: pick a free point nearby and glide there -----

    /**
     * Rejection-sample a point around {@code center} the hull fits into — no blocks, no fluid, no
     * out-of-world.
     */
    @Nullable
    public static Vec3 openSpot(Level level, EntityType<?> type, Vec3 center,
            double minDist, double maxDist, RandomSource random, int tries) {
        // Makes up to tries attempts and returns the feet position (bottom centre) of the first
        // hull that fits, or null. This means center should be the hull's middle, not its feet.
        for (int i = 0; i < tries; i++) {
            // A Gaussian vector gives a direction evenly spread over the sphere. The 0.55 factor
            // on y flattens it, so picks lean toward horizontal.
            Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.55D, random.nextGaussian());
            // Skips vectors too close to zero to normalise into a usable direction.
            if (dir.lengthSqr() < 1.0E-4D) continue;
            // The distance is uniform between minDist and maxDist along the chosen direction.
            Vec3 at = center.add(dir.normalize().scale(Mth.lerp(random.nextDouble(), minDist, maxDist)));
            // Moves down half the hull height; for the pustule's 0.85 height the feet sit 0.425
            // below the sampled point.
            Vec3 feet = at.subtract(0.0D, type.getHeight() * 0.5D, 0.0D);
            BlockPos pos = BlockPos.containing(feet);
            // A position outside the build height or in an unloaded chunk is rejected before any
            // collision query runs.
            if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos)) continue;
            AABB box = type.getSpawnAABB(feet.x, feet.y, feet.z);
            if (level.noCollision(box) && !level.containsAnyLiquid(box)) return feet;
        }
        return null;
    }

    // ----- move control: the drift (no gravity, WAIT pulses a gentle vertical bob) -----

    static final class DriftControl extends MoveControl {
        DriftControl(DrifterEntity mob) {
            super(mob);
        }

        /**
         * A move request is used up in one tick: MOVE_TO becomes WAIT at once, so each
         * setWantedPosition call gives one push. When calls stop, the mob coasts and drag slows
         * it.
         */
        @Override
        public void tick() {
            Vec3 v = this.mob.getDeltaMovement();
            if (this.operation == Operation.MOVE_TO) {
                this.operation = Operation.WAIT;
                double dx = this.wantedX - this.mob.getX();
                double dy = this.wantedY - this.mob.getY();
                double dz = this.wantedZ - this.mob.getZ();
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Already at the wanted spot: no push, and the operation stays WAIT.
                if (dist < 1.0E-3D) return;
                double speed = this.speedModifier * this.mob.getAttributeValue(Attributes.FLYING_SPEED);
                this.mob.setSpeed((float) speed);
                // thrust toward the target, eased off close to it, scaled against DRAG
                double push = Math.min(speed, dist * 0.3D) * (1.0D - DRAG) / DRAG;
                this.mob.setDeltaMovement(v.add(dx / dist * push, dy / dist * push, dz / dist * push));
                // face the direction of travel
                if (dx * dx + dz * dz > 1.0E-4D) {
                    // atan2 in radians times 180/π gives degrees; the -90 turns it into the mob's
                    // yaw convention. rotlerp then turns at most 5 degrees per tick.
                    float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
                    this.mob.setYRot(this.rotlerp(this.mob.getYRot(), yaw, 5.0F));
                    // Body and head are locked to the same yaw, so the whole mob faces its
                    // heading.
                    this.mob.yBodyRot = this.mob.getYRot();
                    this.mob.yHeadRot = this.mob.getYRot();
                }
            } else {
                // WAIT: a faint vertical bob — pure ambience, no navigation consequences
                this.mob.setDeltaMovement(v.add(0.0D,
                        Mth.sin((this.mob.tickCount + this.mob.getId() * 37) * 0.07F) * 0.0025D, 0.0D));
            }
        }
    }

    // ----- goals (both drifters hunt identically; only canHunt/huntPoint and numbers differ) -----

    /** Within {@code directRange} and in sight, steer straight at the hunt point; otherwise path there. */
    static final class DriftToTargetGoal extends Goal {
        private final DrifterEntity mob;
        private final double speed;
        private final double directRange;
        /**
         * Ticks until the next path request; 0 or less means request now.
         */
        private int repath;

        DriftToTargetGoal(DrifterEntity mob, double speed, double directRange) {
            this.mob = mob;
            this.speed = speed;
            this.directRange = directRange;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.mob.getTarget();
            // Without a canContinueToUse override, this same check decides whether the goal keeps
            // running.
            return target != null && target.isAlive() && this.mob.canHunt(target);
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            // Clears any path so the mob doesn't keep following it after the hunt ends.
            this.mob.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // DriftControl uses up each move request in one tick, so direct steering must be
            // renewed every tick, or the mob would only coast.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = this.mob.getTarget();
            if (target == null) return;
            Vec3 aim = this.mob.huntPoint(target);
            // The range check uses squared distance to avoid a square root.
            if (this.mob.position().distanceToSqr(aim) < this.directRange * this.directRange
                    && this.mob.getSensing().hasLineOfSight(target)) {
                // The path is stopped so navigation can't overwrite the wanted position. repath
                // goes back to 0 so leaving direct range pathfinds at once.
                this.mob.getNavigation().stop();
                this.mob.getMoveControl().setWantedPosition(aim.x, aim.y, aim.z, this.speed);
                this.repath = 0;
                return;
            }
            // Sets a new delay of 10 to 19 ticks, adjusted for the goal's tick rate. A failed path
            // request adds 20 more, so an unreachable point is retried after roughly 30 to 39
            // ticks instead of every tick.
            if (--this.repath <= 0) {
                this.repath = this.adjustedTickDelay(10 + this.mob.getRandom().nextInt(10));
                if (!this.mob.getNavigation().moveTo(aim.x, aim.y, aim.z, this.speed)) {
                    this.repath += 20;
                }
            }
        }
    }

    /** Idle wander in 3-D: pick a free point around, glide there, repeat. */
    static final class DriftAroundGoal extends Goal {
        private final DrifterEntity mob;
        private final double speed;
        private final int range;
        private final int chance;

        DriftAroundGoal(DrifterEntity mob, double speed, int range, int chance) {
            this.mob = mob;
            this.speed = speed;
            this.range = range;
            this.chance = chance;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Only starts when no path is being followed, so it never cuts into hunting paths or
            // its own trip.
            if (!this.mob.getNavigation().isDone()) return false;
            // On average starts about once per reducedTickDelay(chance) checks.
            if (this.mob.getRandom().nextInt(reducedTickDelay(this.chance)) != 0) return false;
            LivingEntity target = this.mob.getTarget();
            // Wanders only when there is no live target this species hunts.
            return target == null || !target.isAlive() || !this.mob.canHunt(target);
        }

        @Override
        public boolean canContinueToUse() {
            // Ends once the path finishes or fails. If start found no spot, no path exists and the
            // goal stops right away.
            return this.mob.getNavigation().isInProgress();
        }

        @Override
        public void start() {
            // openSpot expects the hull's middle, so half the bounding-box height is added to the
            // feet position.
            Vec3 middle = this.mob.position().add(0.0D, this.mob.getBbHeight() * 0.5D, 0.0D);
            // Tries 10 points between 3 blocks and range blocks away; the returned feet position
            // goes straight to navigation.
            Vec3 spot = openSpot(this.mob.level(), this.mob.getType(), middle, 3.0D, this.range, this.mob.getRandom(), 10);
            if (spot != null) {
                this.mob.getNavigation().moveTo(spot.x, spot.y, spot.z, this.speed);
            }
        }
    }
}
