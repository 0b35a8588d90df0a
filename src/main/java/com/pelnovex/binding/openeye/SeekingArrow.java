package com.pelnovex.binding.openeye;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An arrow that, for the first ticks of its flight, steers toward a visible
 * hostile mob inside a cone ahead of it, turning a limited angle per tick.
 *
 * @see OpenEyeItems#SEEKING_ARROW
 */
public class SeekingArrow extends AbstractArrow {

    /** Search radius for targets. */
    private static final double SEEK = 24.0;
    /** Cosine of the search cone's half-angle (45 degrees). */
    private static final double CONE = Math.cos(Math.toRadians(45.0));
    /** Largest turn per tick. */
    private static final double TURN = Math.toRadians(20.0);
    /** Ticks during which the arrow steers. */
    private static final int SEEKS_FOR = 100;
    /** Colour of the trail particles. */
    private static final Vector3f GOLD = new Vector3f(1.0f, 0.78f, 0.35f);

    /**
     * Set and read only on the server, since steer() runs only there.
     */
    @Nullable
    private Entity prey;
    /**
     * Counts down once per steering tick. Its starting value of 0 makes the first steering tick
     * search at once, and later ticks recheck every third tick.
     */
    private int lookAgain;

    public SeekingArrow(EntityType<? extends SeekingArrow> type, Level level) {
        super(type, level);
    }

    public SeekingArrow(Level level, LivingEntity owner, ItemStack pickup, @Nullable ItemStack weapon) {
        super(OpenEyeEntities.SEEKING_ARROW.get(), owner, level, pickup, weapon);
    }

    public SeekingArrow(Level level, double x, double y, double z, ItemStack pickup, @Nullable ItemStack weapon) {
        super(OpenEyeEntities.SEEKING_ARROW.get(), x, y, z, level, pickup, weapon);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(OpenEyeItems.SEEKING_ARROW.get());
    }

    @Override
    public void tick() {
        // Steering runs before super.tick so this tick's move already uses the turned velocity.
        if (!level().isClientSide && !inGround && tickCount < SEEKS_FOR) {
            steer();
        }
        super.tick();

        if (level().isClientSide && !inGround && tickCount > 1) {
            level().addParticle(new DustParticleOptions(GOLD, 0.5f), getX(), getY(), getZ(), 0, 0, 0);
        }
    }

    /**
     * Turns the flight direction toward the current prey by at most
     * {@link #TURN}, keeping the speed.
     */
    private void steer() {
        Vec3 v = getDeltaMovement();
        double speed = v.length();
        // Arrows slower than 0.3 blocks per tick are not steered, and their prey is left
        // unchanged.
        if (speed < 0.3) return;
        Vec3 dir = v.scale(1.0 / speed);

        // A dead prey is dropped at once. Without this the arrow would chase it until the next
        // recheck.
        if (prey != null && !prey.isAlive()) prey = null;
        if (--lookAgain <= 0) {
            lookAgain = 3;
            // The current prey is kept while still valid. Only then is a fresh search skipped.
            prey = prey != null && keeps(prey, dir) ? prey : find(dir);
        }
        if (prey == null) return;

        Vec3 to = prey.getBoundingBox().getCenter().subtract(position());
        double d = to.length();
        if (d < 0.01) return;
        Vec3 want = to.scale(1.0 / d);

        double cos = Mth.clamp(dir.dot(want), -1.0, 1.0);
        Vec3 turned;
        // If the target is within one turn step (20 degrees), the arrow points straight at it.
        if (cos >= Math.cos(TURN)) {
            turned = want;
        } else {
            // This is the part of want perpendicular to dir. It is zero when the target is dead
            // behind, where no turning plane exists.
            Vec3 across = want.subtract(dir.scale(cos));
            if (across.lengthSqr() < 1e-8) return;
            // dir and the normalized across are orthogonal unit vectors: the blend is already a direction.
            turned = dir.scale(Math.cos(TURN)).add(across.normalize().scale(Math.sin(TURN)));
        }

        setDeltaMovement(turned.scale(speed));
        // Mark the velocity change so it reaches clients.
        hasImpulse = true;
    }

    private boolean keeps(Entity e, Vec3 dir) {
        Vec3 to = e.getBoundingBox().getCenter().subtract(position());
        double d = to.length();
        // The keep radius is 36 blocks, wider than the 24-block search. Prey near the edge is not
        // dropped at once, and within 1 block direction is ignored.
        return d < SEEK * 1.5
                && (d < 1.0 || to.scale(1.0 / d).dot(dir) >= 0.0) // still roughly ahead
                && sees(e);
    }

    private boolean sees(Entity e) {
        // Line of sight blocked only by solid block collision shapes, not fluids.
        HitResult sight = level().clip(new ClipContext(
                position(), e.getBoundingBox().getCenter(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return sight.getType() == HitResult.Type.MISS;
    }

    @Nullable
    private Entity find(Vec3 dir) {
        Entity owner = getOwner();
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SEEK),
                target -> target instanceof Enemy && target.isAlive() && !target.isInvisible()
                        && target != owner
                        && !(target instanceof OwnableEntity pet && pet.getOwnerUUID() != null))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(position());
            double d = to.length();
            // The lower bound also keeps the division below away from zero.
            if (d > SEEK || d < 0.5) continue;
            double cos = to.scale(1.0 / d).dot(dir);
            if (cos < CONE) continue;
            // Distance, weighted up the further the target is off the line of flight.
            double score = d * (2.0 - cos);
            // The raycast runs only for a candidate that would beat the current best.
            if (score < bestScore && sees(e)) {
                best = e;
                bestScore = score;
            }
        }
        return best;
    }
}
