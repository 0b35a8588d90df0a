package com.pelnovex.binding.entity;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A tear of blood wept by the Unblinking, its Gazers, or a player with the Deep's power. It arcs
 * like a thrown drop; a hit stings and blurs the eyes of what it strikes, and it bursts on
 * anything it meets.
 */
public class BloodTearEntity extends ThrowableProjectile {

    /** Damage of a direct hit. */
    private static final float DAMAGE = 3.0F;

    public BloodTearEntity(EntityType<? extends BloodTearEntity> type, Level level) {
        super(type, level);
    }

    public BloodTearEntity(Level level, LivingEntity shooter) {
        super(ModEntities.BLOOD_TEAR.get(), shooter, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (tickCount % 2 == 0) {
                level().addParticle(ModParticles.BLOOD_DRIP.get(), getX(), getY() + 0.15, getZ(), 0, 0, 0);
            }
        } else if (tickCount > 160) {
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Tears pass through each other; the Unblinking and its Gazers turn their damage aside
        // themselves.
        return super.canHitEntity(target) && !(target instanceof BloodTearEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (result.getEntity() instanceof LivingEntity living) {
            Entity owner = getOwner();
            living.hurt(damageSources().mobProjectile(this, owner instanceof LivingEntity o ? o : null), DAMAGE);
            living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), owner);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!(level() instanceof ServerLevel level)) return;
        level.sendParticles(ModParticles.BLOOD.get(), getX(), getY(), getZ(), 12, 0.2, 0.2, 0.2, 0.1);
        level.playSound(null, getX(), getY(), getZ(), ModSounds.BLOOD_TEAR_HIT.get(),
                SoundSource.HOSTILE, 0.8F, 0.9F + random.nextFloat() * 0.2F);
        discard();
    }
}
