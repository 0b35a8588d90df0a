/*
 * A swirling pool that pulls nearby living entities toward its centre and then snaps shut. open
 * spawns it on the server, remembering the thrower by UUID and network id and the first struck
 * entity by id. Each server tick collects living entities near the pool that pass takes and drags,
 * bends their velocity with drag and slows them. It also publishes the ids of the players it
 * caught through CAUGHT so that caught works on clients. On clients, tick only spawns particles.
 * At LIFE, close hurts and lifts whatever is near the centre, and the pool is discarded; none of
 * its state is saved.
 */
package com.pelnovex.binding.spoils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A patch of dark water that drags anything fair game inside the radius round to its centre and sucks it under. */
public class WhirlpoolEntity extends Entity {

    /**
     * Lifetime in ticks; SPREAD and CLOSING measure the opening and closing phases inside it.
     */
    public static final int LIFE = 70;
    public static final float RADIUS = 5f;

    /**
     * Horizontal radius of the final damage in close.
     */
    public static final float CLOSE_RADIUS = 2.5f;
    public static final float CLOSE_DAMAGE = 6.0f;
    private static final int SPREAD = 10;    // Ticks the pull takes to grow to full strength.
    private static final int CLOSING = 12;    // Ticks at the end the ring contracts, collapsing the whirlpool.
    private static final DustParticleOptions INK = new DustParticleOptions(new Vector3f(0.04f, 0.09f, 0.08f), 1.6f);
    /**
     * Network id of the thrower, or -1 when there is none. It is synced so that drags can exclude
     * the owner on either side.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(WhirlpoolEntity.class, EntityDataSerializers.INT);
    /**
     * Holds an "ids" int array listing the players dragged on the most recent server tick.
     */
    private static final EntityDataAccessor<CompoundTag> CAUGHT = SynchedEntityData.defineId(
        WhirlpoolEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Used on the server to look the thrower up again each tick.
     */
    @Nullable private UUID owner;
    /**
     * Network id of the first struck entity, or -1 when there is none; passed on to
     * SpoilsHarm.fair.
     */
    private int struck = -1;
    /**
     * Players dragged even once stay eligible in takes, whether or not fair would still accept
     * them. The set lives only as long as this entity.
     */
    private final Set<UUID> caughtOnce = new HashSet<>();

    public WhirlpoolEntity(EntityType<? extends WhirlpoolEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static WhirlpoolEntity open(ServerLevel level, @Nullable LivingEntity thrower, Vec3 at, @Nullable Entity struck) {
        WhirlpoolEntity pool = new WhirlpoolEntity(SpoilsEntities.WHIRLPOOL.get(), level);
        pool.setPos(at.x, at.y, at.z);
        if (thrower != null) {
            pool.owner = thrower.getUUID();
            pool.entityData.set(OWNER, thrower.getId());
        }
        if (struck != null) pool.struck = struck.getId();
        level.addFreshEntity(pool);
        level.playSound(null, at.x, at.y, at.z, SpoilsSounds.WHIRLPOOL.get(), SoundSource.PLAYERS, 1.3f, 1.0f);
        return pool;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
        builder.define(CAUGHT, new CompoundTag());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    /**
     * Linear scan over the synced ids. Before any update the tag has no ids, so this returns
     * false.
     */
    public boolean caught(int playerId) {
        for (int id : this.entityData.get(CAUGHT).getIntArray("ids")) {
            if (id == playerId) return true;
        }
        return false;
    }

    public int ownerId() {
        return this.entityData.get(OWNER);
    }

    /**
     * The radius grows as a square root over SPREAD ticks, so age 2.5 gives 5 * sqrt(0.25) = 2.5.
     * It holds at RADIUS from tick 10 to tick 58, then shrinks linearly to 0 at LIFE; for example,
     * age 64 gives 5 * (1 - 6/12) = 2.5.
     */
    public float radius(float partialTick) {
        float age = this.tickCount + partialTick;
        if (age < SPREAD) {
            return RADIUS * Mth.sqrt(age / SPREAD);
        }
        float closing = age - (LIFE - CLOSING);
        if (closing > 0) {
            return RADIUS * Math.max(0f, 1f - closing / CLOSING);
        }
        return RADIUS;
    }

    /**
     * Pull scale: it ramps from 0 to 1 over SPREAD ticks, then jumps to 1.5 for the last CLOSING
     * ticks while the radius shrinks.
     */
    public float strength(float partialTick) {
        float age = this.tickCount + partialTick;
        if (age < SPREAD) {
            return age / SPREAD;
        }
        else if (age > LIFE - CLOSING) {
            return 1.5f;
        }
        return 1f;
    }

    public Vec3 drag(Vec3 v, Vec3 offset, boolean inWater, float partialTick) {
        // Only horizontal distance counts. Within 0.3 of the centre the velocity is returned
        // unchanged, which keeps the division below away from near-zero values.
        double flat = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        if (flat < 0.3d) return v;
        float k = this.strength(partialTick);
        double inX = -offset.x / flat;
        double inZ = -offset.z / flat;
        // The inward unit vector turned by a right angle gives the tangential direction that makes
        // the swirl.
        double roundX = -inZ;
        double roundZ = inX;
        // Each call adds 0.075 inward and 0.05 around, both times k, plus a 0.035 * k downward
        // pull only while the entity is in water.
        Vec3 next = v.add((inX * 0.075d + roundX * 0.05d) * k, inWater ? -0.035d * k : 0d, (inZ * 0.075d + roundZ * 0.05d) * k);
        double speed = next.horizontalDistance();
        // Horizontal speed is capped at 0.5 and direction is kept, so a speed of 0.8 is scaled by
        // 0.625; vertical speed is left alone.
        return speed > 0.5d ? new Vec3(next.x * 0.5d / speed, next.y, next.z * 0.5d / speed) : next;
    }

    public boolean drags(Entity e, float partialTick) {
        // Excludes the owner, spectators, immovable entities and creative or flying players.
        // Everything else is tested against a cylinder of the current radius reaching 3 blocks
        // above and below.
        if (e.getId() == this.ownerId() || e.isSpectator() || SpoilsHarm.immovable(e)) return false;
        if (e instanceof Player player && (player.isCreative() || player.getAbilities().flying)) return false;
        Vec3 offset = e.position().subtract(this.position());
        float r = this.radius(partialTick);
        return offset.x * offset.x + offset.z * offset.z < r * r && Math.abs(offset.y) < 3d;
    }

    @Override
    public void tick() {
        super.tick();
        float r = this.radius(0f);
        if (this.level().isClientSide) {
            // Three splashes on the ring edge move along the tangent, and one bubble rises near
            // the centre.
            for (int i = 0; i < 3; i++) {
                float a = this.random.nextFloat() * Mth.TWO_PI;
                this.level().addParticle(
                    ParticleTypes.SPLASH,
                    this.getX() + Mth.cos(a) * r,
                    this.getY() + 0.1d,
                    this.getZ() + Mth.sin(a) * r,
                    -Mth.sin(a) * 0.3d,
                    0.1d,
                    Mth.cos(a) * 0.3d);
            }
            this.level().addParticle(
                ParticleTypes.BUBBLE_COLUMN_UP,
                this.getX() + (this.random.nextFloat() - 0.5d) * 0.8d,
                this.getY() + 0.1d,
                this.getZ() + (this.random.nextFloat() - 0.5d) * 0.8d,
                0d,
                0.05d,
                0d);
            // Clients stop here, so the server-only logic below never runs on them.
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        // The thrower is resolved again each tick and is null if it is gone or not living.
        LivingEntity thrower = this.owner != null && level.getEntity(this.owner) instanceof LivingEntity living ? living : null;
        Entity first = level.getEntity(this.struck);
        // The box uses the full RADIUS; drags trims the result to the current radius.
        AABB reach = new AABB(this.getX() - RADIUS, this.getY() - 3d, this.getZ() - RADIUS, this.getX() + RADIUS, this.getY() + 3d, this.getZ() + RADIUS);
        List<Integer> players = new ArrayList<>();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, reach, e -> this.takes(thrower, e, first))) {
            if (!this.drags(victim, 0f)) continue;
            if (victim instanceof Player) {
                players.add(victim.getId());
                // Recording the player here keeps them eligible through takes on later ticks.
                this.caughtOnce.add(victim.getUUID());
            }
            victim.setDeltaMovement(this.drag(victim.getDeltaMovement(), victim.position().subtract(this.position()), victim.isInWater(), 0f));
            if (!(victim instanceof Player)) victim.hasImpulse = true;
            // A 20-tick slowness is reapplied every 10 ticks, so it stays on while the entity is
            // inside.
            if (this.tickCount % 10 == 0) {
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, false, true));
            }
            // The overlay message repeats once a second, on ticks 5, 25, 45 and so on.
            if (this.tickCount % 20 == 5 && victim instanceof Player player) {
                player.displayClientMessage(Component
                    .translatable("message.binding.spoils.undertow.caught")
                    .withStyle(Spoil.FATHOM.colour(), ChatFormatting.ITALIC), true);
            }
        }
        CompoundTag caught = new CompoundTag();
        caught.putIntArray("ids", players);
        // A new tag is built every tick, but it is stored only when its contents differ.
        if (!caught.equals(this.entityData.get(CAUGHT))) this.entityData.set(CAUGHT, caught);
        if (this.tickCount % 4 == 0) {
            level.sendParticles(INK, this.getX(), this.getY() + 0.15d, this.getZ(), 6, r * 0.5d, 0.05d, r * 0.5d, 0d);
        }
        // close runs before discard, so the burst uses the pool's final position.
        if (this.tickCount >= LIFE) {
            this.close(level, thrower, first);
            this.discard();
        }
    }

    private void close(ServerLevel level, @Nullable LivingEntity thrower, @Nullable Entity first) {
        AABB middle = new AABB(this.getX() - CLOSE_RADIUS, this.getY() - 2d, this.getZ() - CLOSE_RADIUS, this.getX() + CLOSE_RADIUS, this.getY() + 3d, this.getZ() + CLOSE_RADIUS);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, middle, e -> this.takes(thrower, e, first))) {
            // Distance is measured at the victim's own height, so the box is cut down to a
            // vertical cylinder of CLOSE_RADIUS.
            if (victim.distanceToSqr(this.getX(), victim.getY(), this.getZ()) > CLOSE_RADIUS * CLOSE_RADIUS) continue;
            victim.hurt(SpoilsDamage.source(level, SpoilsDamage.UNDERTOW, this, thrower), CLOSE_DAMAGE);
            if (!SpoilsHarm.immovable(victim)) {
                // Adds an upward kick; hurtMarked makes the velocity change reach players as well.
                victim.setDeltaMovement(victim.getDeltaMovement().add(0d, 0.55d, 0d));
                victim.hasImpulse = true;
                victim.hurtMarked = true;
            }
        }
        level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 0.3d, this.getZ(), 60, 1.2d, 0.3d, 1.2d, 0.4d);
        level.sendParticles(INK, this.getX(), this.getY() + 0.5d, this.getZ(), 30, 1.0d, 0.6d, 1.0d, 0d);
        level.sendParticles(ParticleTypes.BUBBLE_POP, this.getX(), this.getY() + 0.3d, this.getZ(), 30, 1.5d, 0.2d, 1.5d, 0.05d);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SpoilsSounds.WHIRLPOOL_CLOSE.get(), SoundSource.PLAYERS, 1.4f, 0.95f + this.random
            .nextFloat() * 0.1f);
    }

    /**
     * && binds tighter than ||, so this is alive and either (caught before and not a spectator) or
     * fair by SpoilsHarm.
     */
    private boolean takes(@Nullable LivingEntity thrower, LivingEntity entity, @Nullable Entity first) {
        return entity.isAlive() && (this.caughtOnce.contains(entity
            .getUUID()) && !entity.isSpectator() || SpoilsHarm.fair(thrower, entity, first));
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this draws within 96 blocks.
        return distance < 96d * 96d;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(RADIUS, 1d, RADIUS);
    }
}
