/*
 * Drives a small flying monster that circles its target and spits blood tears at it. It has only
 * targeting goals: retaliation that excludes its own kind and the Unblinking, and nearest-player
 * targeting. All movement happens in the server tick, which steers velocity toward a moving point
 * on a ring around the target, turns to face it, and counts down weepIn before each tear. Without
 * a target it slows and bobs. It ignores damage from tears and from the Unblinking, and uses
 * higher-pitched Unblinking sounds.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GazerEntity extends Monster {

    /**
     * Ticks until the next tear; reset to 50 to 79 after each shot.
     */
    private int weepIn = 40;
    /**
     * Angle in radians around the target, starting at a random value so gazers spread out.
     */
    private float orbit;

    public GazerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 8;
        // No physics or gravity, since tick() sets the velocity directly.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.orbit = this.random.nextFloat() * (float) (Math.PI * 2);
        this.lookControl = new UnblinkingEntity.FixedLook(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12D)
                .add(Attributes.ATTACK_DAMAGE, 3D)
                .add(Attributes.FOLLOW_RANGE, 40D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FLYING_SPEED, 0.6D);
    }

    @Override
    protected void registerGoals() {
        // Retaliates against attackers except Unblinking and other gazers.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, UnblinkingEntity.class, GazerEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            if (this.random.nextInt(5) == 0){
                this.level().addParticle(ParticleTypes.SQUID_INK, this.getX(), this.getY(0.5D), this.getZ(), 0D, 0D, 0D);
            }
            return;
        }
        if (!this.isAlive()){
            return;
        }

        LivingEntity target = this.getTarget();
        Vec3 v = this.getDeltaMovement();
        if (target != null && target.isAlive()) {
            // 0.035 radians per tick takes about 180 ticks to circle once.
            this.orbit += 0.035F;
            // The ring radius swings between 4.5 and 6.5; the entity id offsets the phase.
            double r = 5.5D + Mth.sin(this.tickCount * 0.05F + this.getId());
            // The point sits 1.4 to 3.0 blocks above the target's feet.
            Vec3 want = target.position().add(Mth.cos(this.orbit) * r, 2.2D + Mth.sin(this.tickCount * 0.08F) * 0.8D, Mth.sin(this.orbit) * r);
            Vec3 to = want.subtract(this.position());
            double d = to.length();
            // Desired speed is 0.05 + 0.05·distance, capped at 0.35; at 4 blocks it is 0.25, and
            // from 6 blocks it is capped; the small-distance check avoids dividing by zero.
            Vec3 goal = d < 0.001D ? Vec3.ZERO : to.scale(Math.min(0.35D, 0.05D + d * 0.05D) / d);
            // Moves only 15 percent of the way to the desired velocity each tick, giving smooth
            // turns.
            this.setDeltaMovement(v.add(goal.subtract(v).scale(0.15D)));
            this.faceTarget(target);
            // Counts down every targeted tick; a tear needs the countdown spent, the target within
            // 24 blocks (576 = 24²) and line of sight, and the countdown keeps falling below zero
            // until those hold.
            if (--this.weepIn <= 0 && this.distanceToSqr(target) < 576D && this.hasLineOfSight(target)) {
                this.weepIn = 50 + this.random.nextInt(30);
                this.weep((ServerLevel) this.level(), target);
            }
        } else {
            // No target: slow down and bob gently in place.
            this.setDeltaMovement(v.scale(0.85D).add(0D, Mth.sin(this.tickCount * 0.1F) * 0.004D, 0D));
        }
    }

    private void faceTarget(Entity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double dy = target.getEyeY() - this.getEyeY();
        // Converts atan2 radians to degrees and subtracts 90 to match entity yaw; yaw turns at
        // most 12 degrees per tick.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90F;
        this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, 12F));
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
        // Pitch is negated because upward looks use negative X rotation, and it turns at most 10
        // degrees per tick.
        this.setXRot(Mth.approachDegrees(this.getXRot(), (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875), 10F));
    }

    private void weep(ServerLevel level, LivingEntity at) {
        BloodTearEntity tear = new BloodTearEntity(level, this);
        // Launched from 30 percent of the gazer's height toward 40 percent of the target's.
        tear.setPos(this.getX(), this.getY(0.3D), this.getZ());
        double dx = at.getX() - this.getX();
        double dz = at.getZ() - this.getZ();
        double dy = at.getY(0.4D) - this.getY(0.3D);
        // Adds a tenth of the horizontal distance to the vertical aim to lift the arc over longer
        // shots; speed 0.8, inaccuracy 4.
        tear.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.1D, dz, 0.8F, 4F);
        level.addFreshEntity(tear);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.UNBLINKING_WEEP.get(), SoundSource.HOSTILE, 1.2F, 1.6F + this.random.nextFloat() * 0.2F);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Immune to blood tears and to attacks from the Unblinking.
        if (source.getDirectEntity() instanceof BloodTearEntity || source.getEntity() instanceof UnblinkingEntity) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Never takes fall damage, since it flies without gravity.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Cannot pass into another dimension.
        return false;
    }

    @Override
    public float getVoicePitch() {
        // Pitch ranges from 1.7 to 1.9, higher than the shared Unblinking sounds.
        return 1.7F + this.random.nextFloat() * 0.2F;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.UNBLINKING_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.UNBLINKING_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.UNBLINKING_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 0.8F;
    }

}
