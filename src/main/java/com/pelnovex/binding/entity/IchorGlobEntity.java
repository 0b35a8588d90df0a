/*
 * A thrown projectile that trails green dust on clients and times out on the server after 200
 * ticks. canHitEntity lets it pass through Maws and other globs. On impact, super.onHit first
 * routes entity hits to onHitEntity, which deals the direct damage. onHit then splashes the ichor
 * affliction over nearby living entities, spawns particles, plays a sound and removes the glob, so
 * each glob resolves a single impact.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.deep.EldritchDeepHandler;
import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.spoils.Spoil;
import com.pelnovex.binding.spoils.SpoilArmorItem;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

/**
 * A thrown glob of ichor. A direct hit deals damage; on impact it splashes everything living close
 * by with the ichor affliction, sparing Maws, Stalkers, Deepborn and wearers of a full Maw-hide or
 * Fathom set.
 */
public class IchorGlobEntity extends ThrowableProjectile {

    /**
     * RGB dust colour, shared by the flight trail and the larger splash burst.
     */
    private static final Vector3f ICHOR = new Vector3f(0.30f, 0.80f, 0.30f);

    public IchorGlobEntity(EntityType<? extends IchorGlobEntity> type, Level level) {
        super(type, level);
    }

    public IchorGlobEntity(Level level, LivingEntity shooter) {
        super(ModEntities.ICHOR_GLOB.get(), shooter, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        // Downward acceleration applied to the glob's velocity on each tick of flight.
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            level().addParticle(new DustParticleOptions(ICHOR, 1.0f),
                    getX(), getY() + 0.2, getZ(), 0, 0, 0);
        } else if (tickCount > 200) {
            // Server-side lifetime cap, so a glob that never hits anything is removed after 200
            // ticks.
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) && !(target instanceof MawEntity) && !(target instanceof IchorGlobEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (result.getEntity() instanceof LivingEntity living) {
            // The damage is credited to the owner only when the owner is living. Otherwise it is
            // passed as null.
            living.hurt(damageSources().mobProjectile(this, getOwner() instanceof LivingEntity o ? o : null), 4.0f);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Only the server applies effects and sends particles. On clients the impact stops after
        // super.onHit.
        if (!(level() instanceof ServerLevel level)) return;

        // The box is used as a coarse filter: 2.5 blocks around horizontally and 1.5 vertically.
        for (LivingEntity living : level.getEntitiesOfClass(
                LivingEntity.class, getBoundingBox().inflate(2.5, 1.5, 2.5))) {
            if (living instanceof MawEntity || living instanceof MireStalkerEntity
                    || living.hasEffect(ModEffects.DEEPBORN)
                    || MawHideArmorItem.fullSet(living)
                    || SpoilArmorItem.fullSet(living, Spoil.FATHOM)) continue;
            // A true 3-block radius (9 = 3²). A target 2 blocks east and 2 south is about 2.83
            // away and is splashed, while one at a box corner further than 3 blocks is skipped.
            if (living.distanceToSqr(this) > 9) continue;
            // The affliction is credited to the owner, which may be null.
            living.addEffect(EldritchDeepHandler.ichorAffliction(random), getOwner());
        }

        level.sendParticles(new DustParticleOptions(ICHOR, 1.8f), getX(), getY(), getZ(),
                40, 0.8, 0.3, 0.8, 0.0);
        level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.2, getZ(),
                30, 0.8, 0.2, 0.8, 0.1);
        level.playSound(null, getX(), getY(), getZ(), ModSounds.ICHOR_SPLASH.get(),
                SoundSource.HOSTILE, 1.4f, 0.8f + random.nextFloat() * 0.3f);
        // Removes the glob on both block and entity hits, so the splash happens once.
        discard();
    }
}
