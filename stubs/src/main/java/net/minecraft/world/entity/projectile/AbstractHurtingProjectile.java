// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile that flies straight, accelerating, without gravity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Moves the projectile along its motion each tick, handles any hit, then adds accelerationPower
 * along its heading and damps by 0.95, or 0.8 in water; unlike Minecraft, this stub never sets it
 * burning.
 */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y,
                                        double z, Vec3 movement, Level level) {
        this(type, level);
        moveTo(x, y, z, getYRot(), getXRot());
        assignDirectionalMovement(movement, accelerationPower);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner,
                                        Vec3 movement, Level level) {
        this(type, owner.getX(), owner.getY(), owner.getZ(), movement, level);
        setOwner(owner);
        setRot(owner.getYRot(), owner.getXRot());
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    private void setRot(float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
    }

    private void assignDirectionalMovement(Vec3 movement, double power) {
        setDeltaMovement(movement.normalize().scale(power));
        this.hasImpulse = true;
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS
                && !net.neoforged.neoforge.event.EventHooks.onProjectileImpact(this, hit)) {
            hitTargetOrDeflectSelf(hit);
            if (isRemoved()) return;
        }
        Vec3 motion = getDeltaMovement();
        ProjectileUtil.rotateTowardsMovement(this, 0.2F);
        float inertia = isInWater() ? 0.8F : 0.95F;
        setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale(inertia));
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
    }

    @Override
    public boolean isPickable() { return true; }
}
