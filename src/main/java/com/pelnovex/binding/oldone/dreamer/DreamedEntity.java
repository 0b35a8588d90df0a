/*
 * A hostile copy of a player, spawned into an arena fight, that hunts them and later sinks away.
 * The static rise method finds a spot with spotNear, stores the host's UUID in synced data, aims
 * at the player and adds the copy to the level. On the server, tick calls choose every ten ticks.
 * choose picks the host, or a player who has hurt it (recorded by hurt), as its target, or it
 * calls sinkAway. sinkAway stamps the start tick into synced data, and tick then lowers the copy
 * and discards it. In water, travel steers it straight at the target; on land, HuntGoal paths and
 * strikes, and die reports the kill to the arena's fighting DreamerEntity.
 */
package com.pelnovex.binding.oldone.dreamer;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * A watery copy of a player that rises near them during a Dreamer fight. It hunts its
 * host, swims straight at its target in water, climbs walls, and sinks away when the
 * fight ends or its host has been gone from the arena for a while.
 */
public class DreamedEntity extends Monster {
    /** Cruising speed in water, blocks per tick. */
    private static final double SWIM = 0.17;
    /** How long a player it has been struck by stays its quarry, in ticks (ten seconds). */
    private static final int GRUDGE = 200;
    /** One-and-a-half-second rise. */
    public static final int RISE_TICKS = 30;
    /** One-and-a-half-second sink. */
    public static final int SINK_TICKS = 30;

    /** The host whose copy this is. */
    private static final EntityDataAccessor<Optional<UUID>> DATA_ORIGINAL =
            SynchedEntityData.defineId(DreamedEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Tick count at which sinking began, or -1 while risen. Drives the client's animations. */
    private static final EntityDataAccessor<Integer> DATA_SINKING =
            SynchedEntityData.defineId(DreamedEntity.class, EntityDataSerializers.INT);
    /** True while it presses against a wall and may climb it. */
    private static final EntityDataAccessor<Boolean> DATA_CLIMBING =
            SynchedEntityData.defineId(DreamedEntity.class, EntityDataSerializers.BOOLEAN);

    /** The arena it rose in (-1 unknown). */
    private int arena = -1;
    /** A player it has been struck by. */
    @Nullable
    private UUID grudge;
    /**
     * Set to GRUDGE when the grudge is recorded. choose subtracts 10 per call, so 200 reaches 0 on
     * the twentieth call and the grudge is dropped then.
     */
    private int grudgeLeft;
    /** Ticks the host has been out of play. */
    private int absent;
    /**
     * Ticks until HuntGoal may strike again. It is reset to 20 after each swing and counts down
     * only while the goal is running.
     */
    private int attackCooldown;

    public DreamedEntity(EntityType<? extends DreamedEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Zero malus lets the navigator treat water and shoreline cells like dry ground, so land
        // paths may start in or cross the water the copy rises from.
        this.setPathfindingMalus(PathType.WATER, 0.0F);
        this.setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 96.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.25)
                // Steps up full blocks.
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Raises a copy of the player near them. Prefers open water in a band around the
     * player, falling back to standable ground close by; returns null if no spot is found.
     */
    @Nullable
    static DreamedEntity rise(ServerLevel level, DreamerEntity dreamer, ServerPlayer player) {
        // Built before a spot is known because spotNear sizes its collision boxes from this
        // entity's type. If no spot is found, the copy is never added to the level.
        DreamedEntity copy = new DreamedEntity(DreamerEntities.DREAMED.get(), level);
        Vec3 at = spotNear(level, copy, player, dreamer.waterSurface());
        if (at == null) {
            return null;
        }
        copy.arena = dreamer.hall();
        copy.entityData.set(DATA_ORIGINAL, Optional.of(player.getUUID()));
        copy.setCustomName(Component.translatable("entity.binding.dreamed.named",
                player.getGameProfile().getName()));
        copy.setCustomNameVisible(true);
        // atan2(dz, dx) is the angle from +x, and subtracting 90 turns it into Minecraft yaw,
        // where 0 faces +z. Example: a player straight toward +z gives atan2(1, 0) = 90°, so yaw
        // is 0.
        float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * Mth.RAD_TO_DEG) - 90.0F;
        copy.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        copy.yHeadRot = yaw;
        copy.yBodyRot = yaw;
        // Together with removeWhenFarAway and shouldDespawnInPeaceful returning false, the copy
        // ends only by sinkAway, death or removal.
        copy.setPersistenceRequired();
        copy.setTarget(player);
        level.addFreshEntity(copy);

        level.playSound(null, at.x, at.y + 1.0, at.z, DreamerSounds.DREAMED_RISE.get(),
                SoundSource.HOSTILE, 2.0F, 0.9F + level.random.nextFloat() * 0.2F);
        // Splash goes just above the water surface rather than at the copy's feet, which rest 1.9
        // below it.
        level.sendParticles(ParticleTypes.SPLASH, at.x, dreamer.waterSurface() + 0.2, at.z,
                30, 0.6, 0.2, 0.6, 0.2);
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, at.x, at.y + 0.5, at.z, 16,
                0.4, 0.6, 0.4, 0.05);
        return copy;
    }

    /**
     * A spot for the copy: open water around the player, preferring about five blocks
     * out, else a spot on solid ground within a few blocks of them.
     */
    @Nullable
    private static Vec3 spotNear(ServerLevel level, DreamedEntity copy, ServerPlayer player, double surface) {
        // Random samples of open water, scored by closeness to five blocks out.
        Vec3 best = null;
        // Lower scores win. The vertical term is the same for every sample in one call, so only
        // the radius decides: a sample 4.2 out scores 0.8 from radius, one 6.5 out scores 1.5, and
        // the first wins.
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < 48; i++) {
            double a = level.random.nextDouble() * Math.PI * 2.0;
            double dist = 3.0 + level.random.nextDouble() * 7.0;
            // Flooring and adding 0.5 centres the copy in a block column.
            double x = Math.floor(player.getX() + Math.cos(a) * dist) + 0.5;
            double z = Math.floor(player.getZ() + Math.sin(a) * dist) + 0.5;
            // Feet below the surface so it stands in the water.
            double y = surface - 1.9;
            // The block 0.6 below the surface must hold water, so samples over dry land or shallow
            // edges are skipped.
            BlockPos wet = BlockPos.containing(x, surface - 0.6, z);
            if (!level.getFluidState(wet).is(FluidTags.WATER)) {
                continue;
            }
            // Water has no collision, so this only rejects spots where solid blocks would overlap
            // the copy's body.
            AABB box = copy.getType().getDimensions().makeBoundingBox(x, y, z);
            if (!level.noCollision(box)) {
                continue;
            }
            double score = Math.abs(dist - 5.0) + Math.abs(player.getY() - surface) * 0.2;
            if (score < bestScore) {
                bestScore = score;
                best = new Vec3(x, y, z);
            }
        }
        if (best != null) {
            return best;
        }
        // Fallback: free space resting on solid ground near the player.
        for (int i = 0; i < 32; i++) {
            double a = level.random.nextDouble() * Math.PI * 2.0;
            double dist = 2.0 + level.random.nextDouble() * 3.0;
            double x = Math.floor(player.getX() + Math.cos(a) * dist) + 0.5;
            double z = Math.floor(player.getZ() + Math.sin(a) * dist) + 0.5;
            for (int dy = 1; dy >= -2; dy--) {
                double y = Math.floor(player.getY()) + dy;
                AABB box = copy.getType().getDimensions().makeBoundingBox(x, y, z);
                if (!level.noCollision(box)) {
                    continue;
                }
                if (!level.noCollision(box.move(0.0, -0.2, 0.0))) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults mean no host, not sinking (-1) and not climbing.
        builder.define(DATA_ORIGINAL, Optional.empty());
        builder.define(DATA_SINKING, -1);
        builder.define(DATA_CLIMBING, false);
    }

    @Override
    protected void registerGoals() {
        // No target-selector goals are registered, so only rise, choose and hurt ever set the
        // target.
        this.goalSelector.addGoal(1, new HuntGoal());
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Paired with onClimbable reading DATA_CLIMBING, this navigation lets land paths go up
        // walls.
        return new WallClimberNavigation(this, level);
    }

    /** The host this is a copy of, if known. */
    @Nullable
    public UUID original() {
        return entityData.get(DATA_ORIGINAL).orElse(null);
    }

    /** {@code >= 0} while sinking away: partial ticks since sinking began; -1 otherwise. */
    public float sinking(float partialTick) {
        int at = entityData.get(DATA_SINKING);
        // Example: sinking stamped at tick 100, now tick 112 with partial tick 0.5, gives 12.5.
        return at < 0 ? -1.0F : tickCount - at + partialTick;
    }

    /** Starts sinking away; it is discarded once it has sunk. */
    public void sinkAway() {
        // Repeat calls and client-side calls do nothing, so the first stamp stays the sinking
        // start.
        if (entityData.get(DATA_SINKING) >= 0 || !(level() instanceof ServerLevel level)) {
            return;
        }
        entityData.set(DATA_SINKING, tickCount);
        setTarget(null);
        getNavigation().stop();
        // While sinking, hurt also rejects damage unless it bypasses invulnerability.
        setInvulnerable(true);
        level.playSound(null, getX(), getY() + 1.0, getZ(), DreamerSounds.DREAMED_DEATH.get(),
                SoundSource.HOSTILE, 1.2F, 0.7F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            // Client: drips water while out of the water.
            if (tickCount % 4 == 0 && !isInWater()) {
                level().addParticle(ParticleTypes.DRIPPING_WATER, getX() + (random.nextDouble() - 0.5) * 0.6,
                        getY() + 0.4 + random.nextDouble() * 1.3, getZ() + (random.nextDouble() - 0.5) * 0.6,
                        0.0, 0.0, 0.0);
            }
            return;
        }
        // The server uses partial tick 0, so the value is whole ticks since sinkAway.
        float sink = sinking(0.0F);
        if (sink >= 0.0F) {
            // Sink slowly, shedding water, then vanish.
            setDeltaMovement(new Vec3(0.0, -0.04, 0.0));
            if (tickCount % 3 == 0) {
                level.sendParticles(ParticleTypes.FALLING_WATER, getX(), getY() + 1.2, getZ(),
                        6, 0.3, 0.6, 0.3, 0.0);
            }
            if (sink >= SINK_TICKS) {
                level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 1.0, getZ(),
                        30, 0.4, 0.6, 0.4, 0.1);
                discard();
            }
            return;
        }
        // Synced so onClimbable gives the same answer on client and server.
        entityData.set(DATA_CLIMBING, horizontalCollision);
        // Because choose runs every ten ticks, its counters step by 10.
        if (tickCount % 10 == 0) {
            choose(level);
        }
    }

    /** Picks the quarry: the host while in the fight, else the grudge, else it sinks. */
    private void choose(ServerLevel level) {
        // arena is not saved, so a copy loaded from disk finds its arena again from its position.
        if (arena < 0) {
            arena = SunkenHall.arenaAt(position());
        }
        // No arena, or no fight running in it, ends the copy.
        if (arena < 0 || DreamerEntity.fighting(level.getServer(), arena) == null) {
            sinkAway();
            return;
        }
        UUID id = original();
        ServerPlayer mine = id == null ? null : level.getServer().getPlayerList().getPlayer(id);
        // The host counts as present only if online, alive, not a spectator, in this level and
        // inside the same arena.
        boolean here = mine != null && mine.isAlive() && !mine.isSpectator()
                && mine.level() == level && SunkenHall.arenaAt(mine.position()) == arena;
        // Any present check resets the count. Ten absent checks in a row give 10, 20 … 100, which
        // triggers sinking.
        absent = here ? 0 : absent + 10;
        if (absent >= 100) {
            // Host gone from the arena too long.
            sinkAway();
            return;
        }
        // If the host is absent and there is no live grudge, the target becomes null and HuntGoal
        // stops.
        LivingEntity want = here ? mine : null;
        if (grudge != null) {
            grudgeLeft -= 10;
            Player other = level.getPlayerByUUID(grudge);
            // A null or non-server player fails the instanceof test. Failing any condition drops
            // the grudge for good, and the host becomes the target again.
            if (grudgeLeft > 0 && other instanceof ServerPlayer serverPlayer && serverPlayer.isAlive()
                    && !serverPlayer.isSpectator() && !serverPlayer.isCreative()
                    && serverPlayer.level() == level) {
                want = other;
            } else {
                grudge = null;
            }
        }
        if (want != getTarget()) {
            setTarget(want);
        }
    }

    /** In water, swims straight toward its target and rises against walls; otherwise moves normally. */
    @Override
    public void travel(Vec3 input) {
        LivingEntity target = getTarget();
        // Takes over only on the side simulating this entity's movement, in water, with a target,
        // and not while sinking.
        if (isControlledByLocalInstance() && !isNoAi() && isInWater() && target != null && sinking(0.0F) < 0.0F) {
            // Aims 0.3 above a swimming target's feet, or 0.9 above a target out of water.
            Vec3 aim = target.position().add(0.0, target.isInWater() ? 0.3 : 0.9, 0.0)
                    .subtract(position());
            double dist = aim.length();
            // Caps desired speed at SWIM. Example: 2 blocks away scales by 0.085, giving 0.17; 0.1
            // away scales by 1, so it never aims past the target.
            Vec3 want = dist < 1.0E-3 ? Vec3.ZERO : aim.scale(Math.min(SWIM, dist) / dist);
            Vec3 v = getDeltaMovement();
            // Closes 18% of the gap to the desired velocity each tick; from rest toward 0.17, the
            // first tick reaches 0.0306.
            v = v.add(want.subtract(v).scale(0.18));
            // When blocked sideways and the target is not more than half a block lower, upward
            // speed is at least 0.22, so the copy rises up the wall.
            if (horizontalCollision && target.getY() > getY() - 0.5) {
                v = new Vec3(v.x, Math.max(v.y, 0.22), v.z);
            }
            setDeltaMovement(v);
            move(MoverType.SELF, getDeltaMovement());
            // Drag after the move keeps speed from building without limit.
            setDeltaMovement(getDeltaMovement().scale(0.92));
            float yaw = (float) (Mth.atan2(aim.z, aim.x) * Mth.RAD_TO_DEG) - 90.0F;
            // Turns at most 20 degrees per tick toward the aim direction, with body and head
            // following.
            setYRot(Mth.approachDegrees(getYRot(), yaw, 20.0F));
            yBodyRot = getYRot();
            yHeadRot = getYRot();
            calculateEntityAnimation(false);
            return;
        }
        super.travel(input);
    }

    @Override
    public boolean onClimbable() {
        return entityData.get(DATA_CLIMBING) && sinking(0.0F) < 0.0F;
    }

    /** Hunts its quarry with melee, water or land. */
    private class HuntGoal extends Goal {
        HuntGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // The goal ends once sinking starts or the target dies or is cleared.
            return t != null && t.isAlive() && sinking(0.0F) < 0.0F;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) {
                return;
            }
            getLookControl().setLookAt(t, 30.0F, 30.0F);
            // On land it re-paths every ten ticks or when a path ends; in water, travel steers it
            // instead.
            if (!isInWater() && (tickCount % 10 == 0 || getNavigation().isDone())) {
                getNavigation().moveTo(t, 1.0);
            }
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            // After a strike, 20 ticks must pass before the next one, and a hit needs both reach
            // and line of sight.
            if (attackCooldown <= 0 && isWithinMeleeAttackRange(t) && hasLineOfSight(t)) {
                attackCooldown = 20;
                swing(InteractionHand.MAIN_HAND);
                doHurtTarget(t);
            }
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            // Only successful hits apply 40 ticks of Slowness at amplifier 0.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), this);
        }
        return hit;
    }

    /**
     * Ignores drowning, falling, suffocation and its own kind; a player other than the
     * host who hurts it becomes its quarry for a while.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The sinking check comes first, so even the damage types ignored below are rejected while
        // it sinks.
        if (sinking(0.0F) >= 0.0F && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypes.IN_WALL)) {
            return false;
        }
        Entity by = source.getEntity();
        // Hits from the Dreamer or from other copies are refused outright.
        if (by instanceof DreamerEntity || by instanceof DreamedEntity) {
            return false;
        }
        boolean hurt = super.hurt(source, amount);
        // Only damage that lands, from a non-creative player other than the host, starts or renews
        // a grudge, and it retargets at once.
        if (hurt && by instanceof ServerPlayer player && !player.getUUID().equals(original())
                && !player.isCreative()) {
            grudge = player.getUUID();
            grudgeLeft = GRUDGE;
            setTarget(player);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        // Recording the earlier dead flag lets the effects and the report below run only on the
        // first real death.
        boolean was = dead;
        super.die(source);
        if (was || !dead || !(level() instanceof ServerLevel level)) {
            return;
        }
        // Bursts into water.
        level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 1.0, getZ(), 40, 0.4, 0.7, 0.4, 0.15);
        level.sendParticles(ParticleTypes.FALLING_WATER, getX(), getY() + 1.0, getZ(), 30, 0.4, 0.8, 0.4, 0.0);
        // As in choose, the arena is found from position when it is unknown.
        if (arena < 0) {
            arena = SunkenHall.arenaAt(position());
        }
        DreamerEntity dreamer = arena < 0 ? null : DreamerEntity.fighting(level.getServer(), arena);
        if (dreamer != null) {
            dreamer.dreamedKilled(this, source.getEntity());
        }
    }

    @Override
    protected void tickDeath() {
        // Removes the body after 6 death ticks, sooner than the vanilla twenty-tick fall-over, and
        // only on the server.
        if (++deathTime >= 6 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    public boolean isPushedByFluid(FluidType type) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Only players can be attacked, and the superclass rules still apply.
        return target instanceof Player && super.canAttack(target);
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DreamerSounds.DREAMED_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DreamerSounds.DREAMED_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 1.2F;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID id = original();
        if (id != null) {
            // Only the host is saved. After a reload, sinking, grudge, absence and arena all start
            // fresh.
            tag.putUUID("Original", id);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // With no saved host, original() is null, so choose treats the host as absent and the copy
        // sinks after ten checks.
        if (tag.hasUUID("Original")) {
            entityData.set(DATA_ORIGINAL, Optional.of(tag.getUUID("Original")));
        }
    }
}
