package com.pelnovex.binding.viscera.organs;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The cerebrant synapse bolt. It steers toward its target for its first
 * ticks, then flies straight; on hitting an entity it deals damage and
 * slows it, and it bursts into sparks on impact, when struck, or when its
 * lifetime runs out.
 */
public class SynapseBoltEntity extends Projectile {
    public static final double SPEED = 0.8D;
    /** Self-detonates after this many ticks. */
    private static final int LIFE = 60;
    /** Number of initial ticks during which the bolt steers toward its target. */
    private static final int SWERVE_TICKS = 24;
    private static final float DAMAGE = 4.0F;
    /** Per-tick steering pull toward the target direction, while swerving. */
    private static final double SWERVE = 0.06D;

    @Nullable
    private Entity target;
    /** Target identity, kept so the target can be found again after a reload. */
    @Nullable
    private UUID targetId;
    private int life;

    public SynapseBoltEntity(EntityType<? extends SynapseBoltEntity> type, Level level) {
        super(type, level);
    }

    public SynapseBoltEntity(Level level, LivingEntity owner, Entity target, Vec3 from) {
        this(OrganEntities.SYNAPSE_BOLT.get(), level);
        setOwner(owner);
        this.target = target;
        this.targetId = target.getUUID();
        // Centered vertically on the release point.
        moveTo(from.x, from.y - getBbHeight() * 0.5D, from.z,
                owner.getYRot(), owner.getXRot());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide) {
            // Pre-increment makes the first tick count as 1, so the bolt bursts on tick 61, after
            // a full LIFE of 60 ticks. Life is saved and restored, so after a reload the bolt
            // continues its countdown instead of restarting it.
            if (++life > LIFE) {
                burst(6);
                discard();
                return;
            }
            // Steering runs only on ticks 1 to 23, which is 23 ticks. After that the bolt keeps
            // whatever heading it has.
            if (life < SWERVE_TICKS) {
                swerve();
            }
            // The hit is tested along this tick's motion before the bolt moves, so it cannot skip
            // through a thin entity.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS
                    && !EventHooks.onProjectileImpact(this, hit)) {
                this.hitTargetOrDeflectSelf(hit);
            }
            // An impact discards the bolt in onHit. Return here so a removed bolt is never moved.
            if (this.isRemoved()) {
                return;
            }
        }

        // Movement runs on both sides, but steering and hits are decided only on the server.
        this.checkInsideBlocks();
        Vec3 v = this.getDeltaMovement();
        this.setPos(this.getX() + v.x, this.getY() + v.y, this.getZ() + v.z);
        ProjectileUtil.rotateTowardsMovement(this, 0.5F);

        if (level().isClientSide) {
            // Synapse-spark wake: a couple of sparks per tick trailing
            // back down the flight path.
            for (int i = 0; i < 2; i++) {
                // f is in [0, 1), so each spark lands somewhere along the last tick's path behind
                // the bolt.
                double f = random.nextDouble();
                level().addParticle(OrganParticles.SYNAPSE_SPARK.get(),
                        getX() - v.x * f,
                        getY() + getBbHeight() * 0.5D - v.y * f,
                        getZ() - v.z * f,
                        random.nextGaussian() * 0.02D,
                        random.nextGaussian() * 0.02D,
                        random.nextGaussian() * 0.02D);
            }
        }
    }

    /**
     * Eases the flight path toward the target's chest, looking the target
     * up by UUID when it is not loaded yet, while keeping the current speed.
     * Does nothing if there is no living target.
     */
    private void swerve() {
        // Lookup by UUID works only on the server. It restores the target after a reload, when
        // only targetId was read back.
        if (target == null && targetId != null && level() instanceof ServerLevel serverLevel) {
            target = serverLevel.getEntity(targetId);
        }
        if (target == null || !target.isAlive()) {
            return;
        }
        Vec3 v = getDeltaMovement();
        double speed = v.length();
        // A near-zero velocity has no usable heading, and scaling by 1/speed would blow up.
        if (speed < 1.0E-4D) {
            return;
        }
        // This aims at 55% of the target's height, roughly its chest.
        Vec3 want = target.position()
                .add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
                .subtract(position())
                .normalize();
        Vec3 heading = v.scale(1.0D / speed);
        // Blend 6% toward the wanted direction, then restore the old speed. For a heading of
        // (1,0,0) and a wanted direction of (0,1,0), this gives about (0.998,0.064,0), a turn of
        // roughly 3.7° per tick.
        setDeltaMovement(heading.add(want.subtract(heading).scale(SWERVE)).normalize().scale(speed));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Bolts never hit entities tagged NATIVES or other bolts.
        return super.canHitEntity(entity)
                && !entity.getType().is(OrganEntities.NATIVES)
                && !(entity instanceof SynapseBoltEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity hit = result.getEntity();
        DamageSource source = damageSources().source(OrganEntities.SYNAPSE, this, this.getOwner());
        // Post-attack effects and the slowdown apply only when the damage actually lands.
        if (hit.hurt(source, DAMAGE)) {
            if (level() instanceof ServerLevel serverLevel) {
                EnchantmentHelper.doPostAttackEffects(serverLevel, hit, source);
            }
            if (hit instanceof LivingEntity living) {
                // Amplifier 1 is Slowness II, lasting 25 ticks.
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 1),
                        this.getEffectSource());
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) {
            burst(18);
            discard();
        }
    }

    private void burst(int sparks) {
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(OrganParticles.SYNAPSE_SPARK.get(),
                    getX(), getY() + getBbHeight() * 0.5D, getZ(),
                    sparks, 0.15D, 0.15D, 0.15D, 0.12D);
        }
        // Only the impact burst of 18 sparks plays at full volume. The timeout burst (6) and the
        // struck burst (10) play at half volume.
        playSound(OrganSounds.CEREBRANT_ZAP.get(), sparks > 10 ? 1.0F : 0.5F,
                0.9F + random.nextFloat() * 0.25F);
    }

    // Can be struck, which destroys the bolt.
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The removed check keeps several hits in one tick from bursting the bolt twice.
        if (!level().isClientSide && !this.isRemoved()) {
            burst(10);
            discard();
        }
        return true;
    }

    // Never shown as burning.
    @Override
    public boolean isOnFire() {
        return false;
    }

    @Override
    public float getLightLevelDependentMagicValue() {
        // The bolt always renders at full brightness, whatever the light around it.
        return 1.0F;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 4096 is 64 squared, so the bolt renders within 64 blocks.
        return distance < 4096.0D;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Life", life);
        // Only the UUID is saved. The target itself is looked up again in swerve.
        if (targetId != null) {
            tag.putUUID("Target", targetId);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getInt("Life");
        if (tag.hasUUID("Target")) {
            targetId = tag.getUUID("Target");
        }
    }
}
