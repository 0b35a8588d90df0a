/*
 * A thrown projectile that afflicts creatures around where it lands. When it hits an entity, the
 * base class routes the hit to onHitEntity for direct damage first. Then onHit bursts on the
 * server, giving an ichor affliction to eligible living things around the impact point. takesIchor
 * decides eligibility. The burst then shows particles, plays a sound and discards the sac.
 */
package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.deep.EldritchDeepHandler;
import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.spoils.Spoil;
import com.pelnovex.binding.spoils.SpoilArmorItem;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

/**
 * Ichor Sac — a thrown sac that bursts on impact, afflicting every living thing within
 * 2.5 blocks (other than the thrower) with ichor, unless it {@link #takesIchor doesn't take it}.
 * A direct hit also deals thrown damage.
 */
public class IchorSacEntity extends ThrowableItemProjectile {
    public static final double SPLASH = 2.5;
    /**
     * Direct-hit damage of 2.0, which is one heart.
     */
    private static final float HIT = 2.0F;
    private static final DustParticleOptions ICHOR = new DustParticleOptions(new Vector3f(0.28F, 0.72F, 0.3F), 1.6F);

    public IchorSacEntity(EntityType<? extends IchorSacEntity> type, Level level) {
        super(type, level);
    }

    public IchorSacEntity(Level level, LivingEntity thrower) {
        super(DeepKinEntities.ICHOR_SAC.get(), thrower, level);
    }

    public IchorSacEntity(Level level, double x, double y, double z) {
        super(DeepKinEntities.ICHOR_SAC.get(), x, y, z, level);
    }

    @Override
    protected Item getDefaultItem() {
        return DeepKinEntities.ICHOR_SAC_ITEM.get();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // The owner is excluded here, as in the splash, so a thrower is never hurt by their own
        // sac.
        if (result.getEntity() instanceof LivingEntity living && living != getOwner())
            living.hurt(damageSources().thrown(this, getOwner()), HIT);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Client copies stop here, so effects, particles, sound and removal happen once, on the
        // server. The isRemoved check stops a sac that is already discarded from bursting a second
        // time.
        if (!(level() instanceof ServerLevel level) || isRemoved())
            return;
        // The search box extends 2.5 horizontally and 1.5 vertically. The squared check against
        // 6.25 then trims its corners: an entity 2 east and 2 south is 8.0 squared away and is
        // skipped.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(SPLASH, 1.5, SPLASH))) {
            if (living == getOwner() || living.distanceToSqr(this) > SPLASH * SPLASH)
                continue;
            if (!takesIchor(living))
                continue;
            // Each target gets a fresh instance from ichorAffliction, built from this projectile's
            // random and credited to the thrower.
            living.addEffect(EldritchDeepHandler.ichorAffliction(random), getOwner());
        }
        level.sendParticles(ICHOR, getX(), getY(), getZ(), 36, 0.7, 0.3, 0.7, 0.0);
        level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.2, getZ(), 24, 0.7, 0.2, 0.7, 0.1);
        // Pitch ranges from 0.9 to 1.1.
        level.playSound(null, getX(), getY(), getZ(), DeepKinSounds.ICHOR_SAC_BURST.get(), SoundSource.PLAYERS, 1.2F, 0.9F + random.nextFloat() * 0.2F);
        discard();
    }

    /** False for Deep Kin, Deepborn, Ichor-Blooded, full Maw Hide wearers and full Fathom wearers. */
    public static boolean takesIchor(LivingEntity living) {
        // The conditions short-circuit in order, and any single exemption makes the result false.
        return !DeepKinEntity.isDeepKin(living)
                && !living.hasEffect(ModEffects.DEEPBORN)
                && !living.hasEffect(ModEffects.ICHOR_BLOOD)
                && !MawHideArmorItem.fullSet(living)
                && !SpoilArmorItem.fullSet(living, Spoil.FATHOM);
    }
}
