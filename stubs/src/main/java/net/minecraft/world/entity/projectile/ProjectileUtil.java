// Stand-in for Minecraft's ProjectileUtil: hit tests along a projectile's or a look's path.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 from = entity.getEyePosition();
        Vec3 to = from.add(entity.getViewVector(0.0F).scale(range));
        Level level = entity.level();
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(level, entity, from, to,
                entity.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        Level level = shooter.level();
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            java.util.Optional<Vec3> clip = box.clip(from, to);
            if (box.contains(from)) {
                if (best >= 0.0) {
                    hitEntity = e;
                    hitPos = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best || best == 0.0) {
                    if (e.getRootVehicle() == shooter.getRootVehicle()) {
                        if (best == 0.0) {
                            hitEntity = e;
                            hitPos = clip.get();
                        }
                    } else {
                        hitEntity = e;
                        hitPos = clip.get();
                        best = d;
                    }
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, area, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(projectile, area, filter)) {
            AABB box = e.getBoundingBox().inflate(margin);
            java.util.Optional<Vec3> clip = box.clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    hitEntity = e;
                    hitPos = clip.get();
                    best = d;
                }
            }
        }
        // Places the hit where the path enters the entity's box. Minecraft's version builds the
        // result from the entity alone, so its location is the entity's own position.
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }

    public static void rotateTowardsMovement(Entity entity, float step) {
        Vec3 motion = entity.getDeltaMovement();
        if (motion.lengthSqr() == 0.0) return;
        double horizontal = motion.horizontalDistance();
        entity.setYRot((float) (Mth.atan2(motion.z, motion.x) * (180F / Math.PI)) + 90.0F);
        entity.setXRot((float) (Mth.atan2(horizontal, motion.y) * (180F / Math.PI)) - 90.0F);
        while (entity.getXRot() - entity.xRotO < -180.0F) entity.xRotO -= 360.0F;
        while (entity.getXRot() - entity.xRotO >= 180.0F) entity.xRotO += 360.0F;
        while (entity.getYRot() - entity.yRotO < -180.0F) entity.yRotO -= 360.0F;
        while (entity.getYRot() - entity.yRotO >= 180.0F) entity.yRotO += 360.0F;
        entity.setXRot(Mth.lerp(step, entity.xRotO, entity.getXRot()));
        entity.setYRot(Mth.lerp(step, entity.yRotO, entity.getYRot()));
    }
}
