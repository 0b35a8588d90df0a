/*
 * Spawns a star on the server at a landing point, lets clients draw it falling toward that point,
 * and on the landing tick hurts and knocks back eligible players within the ring. `fall` stores
 * the birth tick and a random horizontal slant in synced data. `age` rebuilds the elapsed ticks
 * from the level's game time on both sides, so `fallen` and the client ring particles follow the
 * same schedule. The server's `tick` calls `land` once and later discards the entity; the client
 * branch only draws particles.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.Participants;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A star that falls onto a point of the invasion, shows a ring of light before it lands, and hurts and knocks back the
 * players standing in that ring. It takes its age from the whole-number game time so that every client sees it in the
 * same place at the same instant.
 */
public class FallingStarEntity extends Entity {

    /**
     * Schedule in ticks of age: the ring shows from LAND - TELL (6) until LAND (36), the hit
     * happens at exactly LAND, and the entity is removed at GONE (46).
     */
    public static final int LAND = 36;
    public static final int TELL = 30;
    public static final int GONE = 46;
    public static final float FROM = 70f;
    public static final float RING = 2.5f;

    private static final float DAMAGE = 4f;

    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(FallingStarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SLANT_X = SynchedEntityData.defineId(FallingStarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SLANT_Z = SynchedEntityData.defineId(FallingStarEntity.class, EntityDataSerializers.FLOAT);

    private int invasion;

    public FallingStarEntity(EntityType<? extends FallingStarEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
        builder.define(SLANT_X, 0f);
        builder.define(SLANT_Z, 0f);
    }

    /** Age in ticks since it was born, taken from the synced game time. */
    public float age(float partialTick) {
        // Birth and current time both use the same 30-bit mask before the int cast, so their
        // difference is the elapsed ticks.
        return (int) (level().getGameTime() & 0x3FFFFFFFL) - entityData.get(BORN) + partialTick;
    }

    /** How far above where it must fall, it is. */
    public Vec3 fallen(float partialTick) {
        // The offset eases in with 1 - t², so the star speeds up as it falls. For example, at age
        // 18, t is 0.5 and becomes 0.75, which puts it 52.5 blocks up and three quarters of the
        // slant away. From age 36 on, the offset is zero.
        float t = Mth.clamp(age(partialTick) / LAND, 0f, 1f);
        t = 1f - t * t;
        return new Vec3(entityData.get(SLANT_X) * t, FROM * t, entityData.get(SLANT_Z) * t);
    }

    public static void fall(ServerLevel level, Invasion invasion, Vec3 at) {
        FallingStarEntity star = new FallingStarEntity(InvasionEntities.FALLING_STAR.get(), level);
        star.moveTo(at.x, at.y, at.z, 0f, 0f);
        star.entityData.set(BORN, (int) (level.getGameTime() & 0x3FFFFFFFL));

        // A slant in a random direction so it comes in at an angle rather than straight down.
        double a = level.random.nextDouble() * Math.PI * 2d;
        // The star starts 24 blocks sideways from the landing point, in the direction of angle a.
        star.entityData.set(SLANT_X, (float) (Math.cos(a) * 24d));
        star.entityData.set(SLANT_Z, (float) (Math.sin(a) * 24d));
        // Only the invasion id is kept, and `land` looks it up again when it hits.
        star.invasion = invasion.id();

        level.addFreshEntity(star);
        level.playSound(null, at.x, at.y + 12d, at.z, InvasionSounds.STAR_FALL.get(), SoundSource.HOSTILE, 3f, 1.3f + level.random.nextFloat() * 0.2f);
    }

    @Override
    public void tick() {
        super.tick();
        float age = age(0f);

        if (level().isClientSide) {
            // At age 21 the ring is halfway through its window, so f is 0.5 and the particles rise
            // at 0.035 per tick.
            if (age >= LAND - TELL && age < LAND) {
                // The ring of light marking where it will land, rising faster as the landing nears.
                float f = (age - (LAND - TELL)) / TELL;
                for (int i = 0; i < 4; i++) {
                    double a = random.nextDouble() * Math.PI * 2d;
                    level().addParticle(ParticleTypes.END_ROD, getX() + Math.cos(a) * RING, getY() + 0.1, getZ() + Math.sin(a) * RING, 0d, 0.02 + 0.03 * f, 0d);
                }
            }
            // Clients stop here, so damage and removal happen only on the server.
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // With a partial tick of 0, the server's age is a whole number, so this equality holds on
        // one tick only.
        if (age == LAND) {
            land(level);
        }
        if (age >= GONE) {
            discard();
        }
    }

    private void land(ServerLevel level) {
        level.playSound(null, getX(), getY(), getZ(), InvasionSounds.STAR_IMPACT.get(), SoundSource.HOSTILE, 3f, 1.35f);
        // These landing effects play even when the invasion is no longer found below.
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(), 50, 0.8, 0.3, 0.8, 0.25);
        level.sendParticles(new DustParticleOptions(InvasionKind.WHORL.light(), 1.8f), getX(), getY() + 0.3, getZ(), 30, 1.2, 0.2, 1.2, 0.05);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 0.5, getZ(), 1, 0d, 0d, 0d, 0d);

        Invasion invasion = InvasionData.get(level.getServer()).invasion(this.invasion);
        if (invasion == null) {
            return;
        }

        float damage = DAMAGE * OldOneDamage.scale(level);
        // The inflated box only narrows the search. The circle and height checks below decide who
        // is hit.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(3d))) {
            if (!Participants.eligible(player)) {
                continue;
            }
            double dx = player.getX() - getX();
            double dz = player.getZ() - getZ();
            if (dx * dx + dz * dz > RING * RING) {
                continue;
            }
            // Only players near the height it landed at.
            if (Math.abs(player.getY() - getY()) > 2.5d) {
                continue;
            }

            // The invasion is told about the hit only when the damage went through. Knockback
            // applies either way.
            if (player.hurt(OldOneDamage.source(level, InvasionDamage.STAR, this), damage)) {
                invasion.hitPlayer(player);
            }
            Vec3 away = new Vec3(dx, 0d, dz);
            // A player standing at the centre has no direction, so +x is used instead of
            // normalizing a zero vector.
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(1d, 0d, 0d);
            }
            away = away.normalize();
            // Knockback pushes opposite to the vector it is given, so the negated vector sends the
            // player outward.
            player.knockback(0.9, -away.x, -away.z);
            // This flag makes the server send the new velocity to the client.
            player.hurtMarked = true;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The star cannot be damaged.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The star renders up to 256 blocks away.
        return distance < 256d * 256d;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Position updates from the server are ignored, so the client keeps the star at its spawn
     * point and draws the fall from `fallen`.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
    }
}
