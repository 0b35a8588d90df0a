package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModParticles;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * The Mother's small shock troops.
 *
 * <p>An owned broodling serves its keeper for a limited life instead: it fights what the keeper fights, goes for what
 * hurt the keeper, and will not turn on the keeper or its pack.
 */
public class BroodlingEntity extends Monster implements OwnableEntity {
    /** 45 seconds of service, then it shrivels. */
    public static final int SAC_LIFE = 900;
    /** Max health of an owned broodling. */
    public static final double SAC_HEALTH = 24.0;
    /** Attack damage of an owned broodling. */
    public static final double SAC_DAMAGE = 5.0;
    /**
     * Unused by the shown code; the 16-block keeper radius in huntable is written out as 256.0,
     * its square.
     */
    private static final double SAC_GUARD = 16.0;

    private static final EntityDataAccessor<Boolean> DATA_SERVES =
            SynchedEntityData.defineId(BroodlingEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * -1 means no arena. Any negative value turns off the arena poll in tick, the Mother's grief
     * in die, and keeps the far-away despawn check in removeWhenFarAway.
     */
    private int arenaId = -1;
    @Nullable
    private UUID owner;
    /**
     * -1 means no life limit. tick only counts down while this is above zero, so zero or below
     * never shrivels the broodling by age.
     */
    private int life = -1;

    public BroodlingEntity(EntityType<? extends BroodlingEntity> type, Level level) {
        super(type, level);
        this.xpReward = 1;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 8.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The owned state is synced so the client can skip picking owned broodlings — see isPickable.
        builder.define(DATA_SERVES, false);
    }

    /**
     * Spawns an arena broodling, tied to its arena by index.
     */
    static BroodlingEntity born(ServerLevel level, int arenaId, Vec3 at, Vec3 fling) {
        BroodlingEntity young = new BroodlingEntity(MotherEntities.BROODLING.get(), level);
        young.arenaId = arenaId;
        young.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
        // The fling only sets direction. Its length is scaled to 0.35, then 0.25 is added upward.
        young.setDeltaMovement(fling.normalize().scale(0.35).add(0.0, 0.25, 0.0));
        // Arena broodlings must stay loaded until their arena ends. removeWhenFarAway also refuses
        // them.
        young.setPersistenceRequired();
        // Runs before addFreshEntity so the spawned entity already has its final setup.
        young.finalizeSpawn(level, level.getCurrentDifficultyAt(young.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        level.addFreshEntity(young);
        return young;
    }

    /**
     * Spawns an owned broodling that serves the given player. It has no arena.
     */
    static BroodlingEntity forOwner(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 fling) {
        BroodlingEntity young = new BroodlingEntity(MotherEntities.BROODLING.get(), level);
        young.owner = owner.getUUID();
        young.life = SAC_LIFE;
        // Owned broodlings give no XP.
        young.xpReward = 0;
        // Set before addFreshEntity so the first sync to clients already carries the owned flag.
        young.entityData.set(DATA_SERVES, true);
        young.getAttribute(Attributes.MAX_HEALTH).setBaseValue(SAC_HEALTH);
        young.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(SAC_DAMAGE);
        // Owned broodlings are not knocked back.
        young.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        // Health was fixed at the 12.0 attribute default when the entity was constructed. Without
        // this an owned broodling would spawn at 12 of 24 health.
        young.setHealth(young.getMaxHealth());
        young.moveTo(at.x, at.y, at.z, owner.getYRot(), 0.0F);
        young.setDeltaMovement(fling.normalize().scale(0.3).add(0.0, 0.3, 0.0));
        young.finalizeSpawn(level, level.getCurrentDifficultyAt(young.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        level.addFreshEntity(young);
        return young;
    }

    public int arenaIndex() {
        return arenaId;
    }

    /** Whether this broodling has an owner; synced to clients. */
    public boolean serves() {
        return entityData.get(DATA_SERVES);
    }

    @Nullable
    public UUID keeper() {
        return owner;
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return keeper();
    }

    @Nullable
    private Player owner() {
        // Null while the keeper is offline or in another level, which stops every owner-based
        // goal.
        return owner == null ? null : level().getPlayerByUUID(owner);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new LeapAtTargetGoal(this, 0.42F));
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.25, true));
        // Idle owned broodlings follow their keeper (see KeepClose).
        goalSelector.addGoal(4, new KeepClose());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // Owned broodlings first go for whatever recently fought their keeper.
        targetSelector.addGoal(1, new Guard());
        // It turns on what hurts it — but an owned one ignores players and bosses.
        targetSelector.addGoal(2, new HurtByTargetGoal(this, BroodlingEntity.class) {
            @Override
            public boolean canUse() {
                // The BroodlingEntity.class argument makes damage from broodlings never trigger
                // retaliation. Only owned broodlings skip players and bosses here.
                return (owner == null || !(mob.getLastHurtByMob() instanceof Player) && !tooBig(mob.getLastHurtByMob()))
                        && super.canUse();
            }
        });
        // Unowned broodlings hunt players; owned ones hunt hostile mobs near their keeper instead.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true) {
            @Override
            public boolean canUse() {
                return owner == null && super.canUse();
            }
        });
        // Checks about once per 10 ticks, needs line of sight, not a reachable path.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false, this::huntable) {
            @Override
            public boolean canUse() {
                return owner != null && super.canUse();
            }
        });
    }

    /** Hostile mobs an owned broodling may hunt: no creepers, no bosses, nothing owned. */
    private boolean huntable(LivingEntity e) {
        Player o = owner();
        return o != null
                && e instanceof Enemy
                && !(e instanceof Creeper)
                && !tooBig(e)
                // Never someone's owned creature.
                && !(e instanceof OwnableEntity own && own.getOwnerUUID() != null)
                // Only within 16 blocks of the keeper.
                && e.distanceToSqr(o) < 256.0
                && ok(e);
    }

    /** Bosses are off-limits. */
    private static boolean tooBig(@Nullable LivingEntity e) {
        return e != null && e.getType().is(Tags.EntityTypes.BOSSES);
    }

    /**
     * Shared filter for owned broodlings, used by canAttack, setTarget and Guard. With no owner,
     * the last clause passes anything.
     */
    private boolean ok(LivingEntity e) {
        return e.isAlive()
                // No players.
                && !(e instanceof Player)
                // No owned broodlings.
                && (!(e instanceof BroodlingEntity b) || b.owner == null)
                // Nothing the keeper owns.
                && (!(e instanceof OwnableEntity own) || (owner == null || !owner.equals(own.getOwnerUUID())));
    }

    /** An idle owned broodling more than 5 blocks from its keeper walks back. */
    private final class KeepClose extends Goal {
        KeepClose() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            Player o = owner();
            // 25 is 5 squared, so it acts at more than 5 blocks.
            return owner != null && o != null && getTarget() == null && distanceToSqr(o) > 25;
        }

        @Override
        public void tick() {
            Player o = owner();
            if (o == null) return;
            // More than 24 blocks away in the same level: teleport beside the keeper.
            if (distanceToSqr(o) > 576 && o.level() == level()) {
                // Lands about a block to each side of the keeper, at the keeper's height.
                // Navigation is stopped so an old path doesn't pull it back.
                moveTo(o.getX() + random.nextGaussian(), o.getY(), o.getZ() + random.nextGaussian(), getYRot(), 0.0F);
                getNavigation().stop();
                return;
            }
            // Repaths only every 10 ticks rather than every tick.
            if (tickCount % 10 == 0) getNavigation().moveTo(o, 1.2);
        }
    }

    /** Targets what recently hurt, or was hurt by, the keeper. */
    private final class Guard extends TargetGoal {
        @Nullable
        private LivingEntity pick;

        Guard() {
            // false: the target need not stay in sight.
            super(BroodlingEntity.this, false);
        }

        @Override
        public boolean canUse() {
            Player o = owner();
            if (owner == null || o == null) return false;
            LivingEntity hurtIt = o.getLastHurtByMob(), hurtBy = o.getLastHurtMob();
            // 240 ticks is 12 seconds. Whatever hurt the keeper wins over whatever the keeper
            // hurt.
            if (hurtIt != null && o.tickCount - o.getLastHurtByMobTimestamp() < 240 && fair(hurtIt)) {
                pick = hurtIt;
            } else if (hurtBy != null && o.tickCount - o.getLastHurtMobTimestamp() < 240 && fair(hurtBy)) {
                pick = hurtBy;
            } else {
                pick = null;
            }
            // Only fires when it would change the target, so the goal doesn't restart on the
            // current target.
            return pick != null && pick != getTarget();
        }

        /** Whether an entity is a valid target for an owned broodling. */
        private boolean fair(LivingEntity e) {
            return ok(e) && !tooBig(e) && canAttack(e, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            mob.setTarget(pick);
            super.start();
        }
    }

    @Override
    public void baseTick() {
        // Owned broodlings put themselves out unless standing in fire or lava.
        if (owner != null && !level().isClientSide && isOnFire() && !isInLava()
                && !level().getBlockStates(getBoundingBox()).anyMatch(st -> st.is(BlockTags.FIRE))) {
            clearFire();
        }
        super.baseTick();
    }

    @Override
    public void tick() {
        super.tick();
        // The life countdown and arena polling run only on the server.
        if (!(level() instanceof ServerLevel level)) return;

        // The pre-decrement hits zero exactly once. 900 ticks at 20 per second is 45 seconds. life
        // then stays 0, so it never fires again.
        if (life > 0 && --life == 0) {
            shrivel();
        }

        // Owned broodlings have arenaId -1 and end here.
        if (arenaId < 0) return;

        // Arena broodlings shrivel once their arena is gone or over.
        if (tickCount % 40 == 0) {
            WombArenas.Arena arena = WombArenas.get(level.getServer()).get(arenaId);
            if (arena == null || arena.state() == WombArenas.State.OVER) shrivel();
        }
    }

    @Override
    public void die(DamageSource source) {
        // Read before super.die so the Mother grieves only on the call that actually kills.
        boolean already = dead;
        super.die(source);
        // Also bails if super.die left it alive. Broodlings without an arena never notify a
        // Mother.
        if (already || !dead || arenaId < 0 || !(level() instanceof ServerLevel level)) return;
        // Credit the player, or the owner of the pet that landed the kill.
        ServerPlayer killer = killerOf(level, source);
        if (killer == null) return;

        MotherEntity mother = Mothers.find(level, arenaId);
        if (mother != null) mother.grieve(killer);
    }

    @Nullable
    private static ServerPlayer killerOf(ServerLevel level, DamageSource source) {
        Entity by = source.getEntity();
        if (by instanceof ServerPlayer player) return player;
        // A kill by a player's owned creature counts for that player, if online in this level.
        if (by instanceof OwnableEntity own && own.getOwnerUUID() != null
                && level.getPlayerByUUID(own.getOwnerUUID()) instanceof ServerPlayer player) {
            return player;
        }
        return null;
    }

    /** Removes the broodling with a burst of blood and smoke, without dropping loot. */
    public void shrivel() {
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.4, getZ(), 10, 0.25, 0.2, 0.25, 0.08);
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.4, getZ(), 6, 0.2, 0.2, 0.2, 0.02);
            level.playSound(null, getX(), getY(), getZ(), MotherSounds.BROODLING_DEATH.get(), SoundSource.HOSTILE, 0.6F, 1.4F);
        }
        discard();
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            // A brief, heavy slowness on each bite.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 9, false, false, false), this);
            playSound(MotherSounds.BROODLING_BITE.get(), 1.0F, 0.9F + random.nextFloat() * 0.25F);
        }
        return hit;
    }

    // Broodlings are allied with broodlings of the same owner (or of none), and an owned one with its keeper.
    @Override
    public boolean isAlliedTo(Entity other) {
        if (other instanceof BroodlingEntity b) {
            // Owned ones side only with the same keeper's broodlings. Unowned ones side only with
            // other unowned ones.
            if (owner != null) return owner.equals(b.owner);
            return b.owner == null;
        }
        if (owner != null && other.getUUID().equals(owner)) return true;
        return super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (owner != null && (target instanceof Player || !ok(target))) return false;
        return super.canAttack(target);
    }

    /**
     * Owned broodlings refuse any target that {@code ok()} rejects.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Every target change passes through here, including goals and retaliation, so rejected
        // targets never stick.
        super.setTarget(owner != null && target != null && !ok(target) ? null : target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Players can't hurt an owned broodling unless the damage bypasses invulnerability.
        if (owner != null && (source.getEntity() instanceof Player || source.getDirectEntity() instanceof Player)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isPickable() {
        // Owned broodlings can't be picked on the client.
        if (level().isClientSide && serves()) return false;
        return super.isPickable();
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // Owned broodlings survive a switch to Peaceful.
        return owner == null;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Only free broodlings, with no arena and no owner, despawn by distance.
        return arenaId < 0 && owner == null && super.removeWhenFarAway(distance);
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return MotherSounds.BROODLING_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    @Override
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return MotherSounds.BROODLING_HURT.get();
    }

    @Override
    @Nullable
    protected SoundEvent getDeathSound() {
        return MotherSounds.BROODLING_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(state.getSoundType(level(), pos, this).getStepSound(), 0.3F, 1.5F + random.nextFloat() * 0.3F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Arena", arenaId);
        if (owner != null) tag.putUUID("Owner", owner);
        // Saved so a reload resumes the countdown instead of restarting it.
        tag.putInt("Life", life);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys fall back to the no-arena, no-owner, no-limit defaults.
        arenaId = tag.contains("Arena") ? tag.getInt("Arena") : -1;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        life = tag.contains("Life") ? tag.getInt("Life") : -1;
        // The synced flag isn't saved itself, so it is rebuilt from the loaded owner.
        entityData.set(DATA_SERVES, owner != null);
    }
}
