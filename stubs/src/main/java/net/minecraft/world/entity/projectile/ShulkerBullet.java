// Stand-in for Minecraft's ShulkerBullet: a homing bullet that makes its target levitate.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ShulkerBullet extends Projectile {
    @Nullable
    private Entity finalTarget;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * The axis argument is ignored here, unlike Minecraft, where it sets the bullet's first
     * direction of travel.
     */
    public ShulkerBullet(Level level, LivingEntity owner, Entity target, Direction.Axis axis) {
        this(EntityType.SHULKER_BULLET, level);
        setOwner(owner);
        moveTo(owner.getX(), owner.getY() + owner.getBbHeight() / 2.0, owner.getZ(), getYRot(), getXRot());
        this.finalTarget = target;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            // Homes by blending its motion toward the target's middle each tick, unlike
            // Minecraft's bullet, which flies in axis-aligned steps.
            if (finalTarget != null && finalTarget.isAlive()) {
                Vec3 to = new Vec3(finalTarget.getX(), finalTarget.getY(0.5), finalTarget.getZ()).subtract(position());
                if (to.lengthSqr() > 1.0E-7) setDeltaMovement(getDeltaMovement().scale(0.8).add(to.normalize().scale(0.15)));
            }
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS
                    && !net.neoforged.neoforge.event.EventHooks.onProjectileImpact(this, hit)) {
                hitTargetOrDeflectSelf(hit);
            }
        }
        if (isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        ProjectileUtil.rotateTowardsMovement(this, 0.5F);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        Entity owner = getOwner();
        LivingEntity living = owner instanceof LivingEntity l ? l : null;
        if (target.hurt(damageSources().mobProjectile(this, living), 4.0F) && target instanceof LivingEntity hit) {
            hit.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200), this);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        discard();
    }

    @Override
    public boolean isPickable() { return true; }
}
