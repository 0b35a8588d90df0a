package com.pelnovex.binding.viscera.drifters;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A drifting sac that swells and bursts into a bile cloud when an intruder
 *  comes close or it is badly hurt. */
public class PustuleEntity extends DrifterEntity {

    /**
     * Set true only by ignite, on the server; clients read it to ease the swell up or down.
     */
    private static final EntityDataAccessor<Boolean> DATA_SWELLING =
        SynchedEntityData.defineId(PustuleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Also sets the client swell step of 1/14 per tick, so the swell reaches full just as a
     * proximity-lit fuse runs out.
     */
    public static final int FUSE_TICKS = 14;

    /** How close an intruder has to be to light the fuse. */
    private static final double TRIGGER_RANGE = 2.5;
    /** How far a ranged attacker must be from the burst to earn the
     *  "pustule_lanced" trigger. */
    private static final double LANCED_RANGE = 5.0;

    /**
     * RGB tint given to the bile cloud's potion contents.
     */
    private static final int BILE_COLOR = 0xB8C23A;

    /** Ticks until the burst. Negative means dormant. */
    private int fuse = -1;
    /** Who struck last, if it was with a projectile. Drives the "lanced at range"
     *  trigger in {@link #die}. */
    @Nullable
    private ServerPlayer lancer;

    /** Client-side swell, eased toward {@link #isSwelling}. */
    private float swell;
    /**
     * Previous tick's swell, kept for interpolation in getSwell.
     */
    private float swellO;
    /** Client-side smoothed movement, kept with its previous value so the
     *  renderer can interpolate between ticks. */
    private Vec3 drift = Vec3.ZERO;
    private Vec3 driftO = Vec3.ZERO;

    public PustuleEntity(EntityType<? extends PustuleEntity> type, Level level) {
        super(type, level);
        this.xpReward = 3;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 8.0)
            .add(Attributes.FOLLOW_RANGE, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.075)
            .add(Attributes.FLYING_SPEED, 0.075);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SWELLING, false);
    }

    @Override
    protected void registerGoals() {
        // Chasing a target (priority 1) outranks idle drifting (priority 5).
        goalSelector.addGoal(1, new DrifterEntity.DriftToTargetGoal(this, 1.0, 8.0));
        goalSelector.addGoal(5, new DrifterEntity.DriftAroundGoal(this, 0.5, 8, 60));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected boolean canHunt(LivingEntity target) {
        // Stops hunting once the fuse is lit (fuse >= 0), and only hunts players that pass
        // isIntruder.
        return fuse < 0 && target instanceof Player p && isIntruder(p);
    }

    /** Aims the sac's middle at a point a little above the target's middle. */
    @Override
    protected Vec3 huntPoint(LivingEntity target) {
        // For a 1.8-tall player the point is 1.08 above their feet, lowered by half the sac's
        // height so the sac's centre lands there.
        return target.position().add(0, target.getBbHeight() * 0.6 - getBbHeight() * 0.5, 0);
    }

    public boolean isSwelling() {
        return entityData.get(DATA_SWELLING);
    }

    public float getSwell(float partialTick) {
        return Mth.lerp(partialTick, swellO, swell);
    }

    public Vec3 getDrift(float partialTick) {
        return driftO.lerp(drift, partialTick);
    }

    @Override
    public void tick() {
        super.tick();
        // The client only animates and returns here; fuse, burst and cloud are server-only.
        if (level().isClientSide) {
            // Swell builds over the length of the fuse and drains over ten ticks.
            this.swellO = swell;
            // Fills at 1/14 per tick, so full in 14 ticks; drains 0.1 per tick, so empty from full
            // in 10.
            this.swell = isSwelling()
                ? Math.min(1.0F, swell + 1.0F / FUSE_TICKS)
                : Math.max(0.0F, swell - 0.1F);

            // Drift follows the change of position between ticks, smoothed so a
            // sudden move relaxes over a few ticks instead of snapping.
            this.driftO = drift;
            // A one-off move of 1 block shows as 0.15, then 0.1275, then 0.108, shrinking by 0.85
            // each tick.
            this.drift = drift.scale(0.85).add(new Vec3(getX() - xo, getY() - yo, getZ() - zo).scale(0.15));

            // A thin trail under the sac, and faster leaking once it's swollen.
            if (isAlive() && random.nextInt(isSwelling() ? 3 : 30) == 0) {
                level().addParticle(DrifterParticles.PUSTULE_BILE.get(),
                    getX() + (random.nextDouble() - 0.5) * 0.4,
                    getY() - 0.2 - random.nextDouble() * 0.6,
                    getZ() + (random.nextDouble() - 0.5) * 0.4,
                    0, -0.03, 0);
            }
            return;
        }
        // A dead pustule neither checks for players nor counts down.
        if (!isAlive()) return;

        if (fuse < 0) {
            if (someoneClose()) {
                this.lancer = null;    // triggered, not struck: no credit
                ignite(FUSE_TICKS);
            }
        } else {
            // Lit: hang in place, then burst.
            getNavigation().stop();
            // Leftover motion loses 40% per tick.
            setDeltaMovement(getDeltaMovement().scale(0.6));
            // Pre-decrement: a fuse of 14 bursts on the 14th tick after ignite. kill() runs die(),
            // which lays the cloud.
            if (--fuse <= 0) {
                kill();
            }
        }
    }

    private boolean someoneClose() {
        // Distances run centre to centre. The inflated box is only a coarse filter; the squared
        // distance is the real test.
        Vec3 me = position().add(0, getBbHeight() * 0.5, 0);
        for (Player p : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(TRIGGER_RANGE))) {
            if (isIntruder(p) && p.position()
                    .add(0, p.getBbHeight() * 0.5, 0)
                    .distanceToSqr(me) <= TRIGGER_RANGE * TRIGGER_RANGE) {
                return true;
            }
        }
        return false;
    }

    /** Start the burst. If the fuse is already lit, it can only be shortened
     * to {@code ticks}, never extended. */
    private void ignite(int ticks) {
        // A fuse at 10 hit by ignite(3) drops to 3, while a fuse at 2 stays at 2.
        if (fuse >= 0) {
            this.fuse = Math.min(fuse, ticks);
            return;
        }
        this.fuse = ticks;
        // Flag, sound and game event happen only when the fuse is first lit.
        entityData.set(DATA_SWELLING, true);
        playSound(DrifterSounds.PUSTULE_STRETCH.get(), 1.0F, 0.9F + random.nextFloat() * 0.2F);
        gameEvent(GameEvent.PRIME_FUSE);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Credit the lancer before the hit can kill us - die() runs inside
        // super.hurt, and would otherwise check the old value.
        if (!level().isClientSide && source.getEntity() instanceof ServerPlayer p) {
            // A player's melee hit clears the credit. Damage with no player source leaves it
            // unchanged.
            this.lancer = source.is(DamageTypeTags.IS_PROJECTILE) ? p : null;
        }
        boolean hurt = super.hurt(source, amount);
        // Below half health it bursts almost at once.
        if (hurt && !level().isClientSide && isAlive() && getHealth() < getMaxHealth() * 0.5F) {
            // With 8 max health this means under 4. This lights a 3-tick fuse, or cuts a longer
            // lit one to 3.
            ignite(3);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        // Splash only on the call that actually makes it dead, so a repeated die() can't lay a
        // second cloud. Client calls skip it too.
        boolean wasAlive = !dead;
        super.die(source);
        if (!(wasAlive && dead && level() instanceof ServerLevel sl)) return;
        splash(sl);
        // The player whose projectile struck it last, if they were well clear
        // of the cloud.
        if (lancer != null && lancer.isAlive() && lancer.level() == sl
                && lancer.distanceTo(this) > LANCED_RANGE) {
            ModTriggers.fire(lancer, "pustule_lanced");
        }
    }

    // Removed at once instead of playing the death animation: the burst has
    // already happened.
    @Override
    protected void tickDeath() {
        // Removal is done on the server only.
        if (!level().isClientSide() && !isRemoved()) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /** The burst: a bile cloud on the ground, laid as a vanilla area-effect
     * cloud so it lingers and wanes like one. */
    private void splash(ServerLevel sl) {
        Vec3 at = position().add(0, getBbHeight() * 0.5, 0);
        // Settle the cloud onto the ground below the burst, if there is any
        // within reach.
        BlockHitResult floor = sl.clip(new ClipContext(
            at, at.subtract(0, 3.5, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        // The ray reaches 3.5 below the sac's centre and stops on fluids too, so the cloud can sit
        // on water. With nothing hit, the cloud goes 1.2 below centre.
        double y = floor.getType() == HitResult.Type.MISS ? at.y - 1.2 : floor.getLocation().y;
        AreaEffectCloud cloud = new AreaEffectCloud(sl, at.x, y, at.z);
        cloud.setRadius(2.6F);
        // Each time the cloud applies its effects to an entity, it shrinks by 0.25.
        cloud.setRadiusOnUse(-0.25F);
        cloud.setWaitTime(0);
        cloud.setDuration(100);
        // Must follow setRadius and setDuration: 2.6 / 100 = 0.026 lost per tick, reaching zero as
        // the duration ends.
        cloud.setRadiusPerTick(-cloud.getRadius() / cloud.getDuration());
        // No base potion, only the custom colour and two effects: confusion for 160 ticks and
        // poison for 100.
        cloud.setPotionContents(new PotionContents(Optional.empty(), Optional.of(BILE_COLOR), List.of(
            new MobEffectInstance(MobEffects.CONFUSION, 160),
            new MobEffectInstance(MobEffects.POISON, 100))));
        sl.addFreshEntity(cloud);

        // A tight, fast burst at the centre, then a wider, slower spread 0.3 lower.
        sl.sendParticles(DrifterParticles.PUSTULE_BILE.get(), at.x, at.y, at.z, 45, 0.15, 0.15, 0.15, 0.3);
        sl.sendParticles(DrifterParticles.PUSTULE_BILE.get(), at.x, at.y - 0.3, at.z, 20, 0.5, 0.1, 0.5, 0.05);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return DrifterSounds.PUSTULE_SLOSH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 120;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DrifterSounds.PUSTULE_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DrifterSounds.PUSTULE_BURST.get();
    }

    @Override
    protected float getSoundVolume() {
        return 0.9F;
    }
}
