package com.pelnovex.binding.deep.kin;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lure bulb — a thrown bulb that, instead of bursting on impact, comes to rest
 * where it lands on top of a block.
 *
 * While RESTING it stays in place, glows softly on the client, chimes
 * periodically (raising an instrument-play game event) and pops after LIFE
 * ticks, leaving only item particles behind.
 */
public class LureBulbEntity extends ThrowableItemProjectile {

    /** How many ticks a resting bulb lasts before it pops. */
    public static final int LIFE = 200;

    /** Chime cadence while resting, in ticks. */
    public static final int CHIME_EVERY = 20;

    /**
     * Synced so the client sees the switch to resting and runs the glow branch of tick; it is only
     * set from onHitBlock and save-data loading.
     */
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(LureBulbEntity.class, EntityDataSerializers.BOOLEAN);

    /** Ticks since it came to rest, for the pop timer. */
    private int rested;

    public LureBulbEntity(EntityType<? extends LureBulbEntity> type, Level level) {
        super(type, level);
    }

    public LureBulbEntity(Level level, LivingEntity owner) {
        super(DeepKinEntities.LURE_BULB.get(), owner, level);
    }

    public LureBulbEntity(Level level, double x, double y, double z) {
        super(DeepKinEntities.LURE_BULB.get(), x, y, z, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RESTING, false);
    }

    @Override
    protected Item getDefaultItem() {
        return DeepKinEntities.LURE_BULB_ITEM.get();
    }

    public boolean resting() {
        return entityData.get(RESTING);
    }

    @Override
    public void tick() {
        // Until it rests, it behaves as an ordinary thrown projectile.
        if (!resting()) {
            super.tick(); // flight; impact routes to onHitBlock / onHitEntity
            return;
        }
        // At rest: steady where it came to rest.
        baseTick();
        // Cleared every tick so nothing set elsewhere can move a resting bulb.
        setDeltaMovement(Vec3.ZERO);

        if (level() instanceof ServerLevel sl) {
            // Checked before the increment, so it chimes on the first resting tick. With LIFE 200
            // the chimes fall at 0, 20, …, 180, ten in all.
            if (rested % 20 == 0) {
                chime(sl);
            }
            rested++;
            // The bulb pops on its 200th resting tick, when rested has just reached LIFE.
            if (rested >= LIFE) {
                // Pop, leave nothing behind.
                sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, getItem()),
                        getX(), getY() + 0.1, getZ(), 12, 0.1, 0.1, 0.1, 0.05);
                discard();
            }
        } else if (random.nextInt(6) == 0) {
            // Client-side: a faint glow particle now and then above the bulb.
            level().addParticle(ParticleTypes.GLOW,
                    getX() + (random.nextDouble() - 0.5) * 0.2, getY() + 0.15,
                    getZ() + (random.nextDouble() - 0.5) * 0.2,
                    0.0, 0.015, 0.0);
        }
    }

    /** One chime with a slightly varied pitch, plus an instrument-play game event. */
    private void chime(ServerLevel sl) {
        sl.playSound(null, getX(), getY(), getZ(), DeepKinSounds.LURE_BULB_CHIME.get(),
                SoundSource.NEUTRAL, 1.0F, 0.9F + random.nextFloat() * 0.2F);
        sl.gameEvent(GameEvent.INSTRUMENT_PLAY, position(), GameEvent.Context.of(this));
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        // Resting is decided only on the server and reaches the client through RESTING.
        if (level().isClientSide) return;
        // Only a top face counts as landing; any other face sends it falling.
        if (result.getDirection() == Direction.UP) {
            // Came to rest just above where it landed.
            Vec3 at = result.getLocation();
            // The small lift keeps it just above the surface it landed on.
            setPos(at.x, at.y + 0.02, at.z);
            setDeltaMovement(Vec3.ZERO);
            setNoGravity(true);
            setOwner(null); // it now belongs to nothing
            entityData.set(RESTING, true);
        } else {
            // A wall or ceiling: won't stick; just falls.
            setDeltaMovement(new Vec3(0, -0.1, 0));
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Drops straight down after touching an entity.
        super.onHitEntity(result);
        // This runs on both sides, and the bulb keeps flying, now straight down.
        setDeltaMovement(new Vec3(0, -0.15, 0));
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so it is not picked out by targeting raytraces.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Both values are saved so a reloaded bulb stays at rest and its pop timer carries on.
        tag.putBoolean("Resting", resting());
        tag.putInt("Rested", rested);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(RESTING, tag.getBoolean("Resting"));
        // A missing tag reads as 0, which restarts the timer.
        rested = tag.getInt("Rested");
    }
}
