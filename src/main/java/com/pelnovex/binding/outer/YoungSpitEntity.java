package com.pelnovex.binding.outer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A gob of black ichor spat by the broodtree's young ({@link YoungEntity}) from its maw. It flies
 * in an arc, drips ichor as it goes, hurts what it strikes and splatters where it lands.
 */
public class YoungSpitEntity extends ThrowableItemProjectile {
    /** Damage on a direct hit. */
    private static final float HIT = 5.0F;

    public YoungSpitEntity(EntityType<? extends YoungSpitEntity> type, Level level) {
        super(type, level);
    }

    /** A gob spat by {@code owner} from {@code mouth}. */
    public YoungSpitEntity(Level level, LivingEntity owner, Vec3 mouth) {
        super(OuterEntities.YOUNG_SPIT.get(), owner, level);
        this.setPos(mouth.x, mouth.y, mouth.z);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.INK_SAC;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide && random.nextInt(2) == 0) {
            level().addParticle(OuterParticles.BLACK_ICHOR.get(), getX(), getY(), getZ(), 0, 0, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // The young is never hurt by its own spit.
        if (result.getEntity() instanceof LivingEntity living && living != getOwner()) {
            living.hurt(damageSources().mobProjectile(this, getOwner() instanceof LivingEntity o ? o : null), HIT);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level() instanceof ServerLevel level && !isRemoved()) {
            level.sendParticles(OuterParticles.BLACK_ICHOR.get(), getX(), getY(), getZ(), 12, 0.25, 0.25, 0.25, 0.02);
            discard();
        }
    }
}
