package com.pelnovex.binding.oldone.oldest;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A crystal mooring belonging to a copy of the Oldest. It grows in over
 * {@link #GROW_TICKS}; once standing, player blows crack it, and when the
 * damage taken reaches {@code most} it reports itself broken to its Oldest.
 * It is discarded as soon as its Oldest no longer holds it, and never saved.
 */
public class MooringEntity extends Entity {

    private static final EntityDataAccessor<Integer> DATA_COPY =
            SynchedEntityData.defineId(MooringEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_CRACK =
            SynchedEntityData.defineId(MooringEntity.class, EntityDataSerializers.FLOAT);
    // game time at which it began to grow
    private static final EntityDataAccessor<Long> DATA_GROWN_AT =
            SynchedEntityData.defineId(MooringEntity.class, EntityDataSerializers.LONG);

    /** ticks for a mooring to grow from the ground (3 seconds). */
    public static final int GROW_TICKS = 60;

    /**
     * slot stays -1 until setUp wires the entity in.
     */
    int slot = -1;
    float most = 40;
    float taken;

    /**
     * Starting far in the past lets the first hit always count.
     */
    private long lastHitAt = -100L;

    public MooringEntity(EntityType<? extends MooringEntity> type, Level level) {
        super(type, level);
        // The entity is drawn even when its bounding box is outside the view.
        this.noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_COPY, -1);
        builder.define(DATA_CRACK, 0f);
        builder.define(DATA_GROWN_AT, 0L);
    }

    /** Wire (or rewire) it into a copy's roster. */
    void setUp(int copy, int slot, float most, float taken, long growFrom) {
        this.slot = slot;
        this.most = most;
        this.taken = taken;
        this.entityData.set(DATA_COPY, copy);
        this.entityData.set(DATA_GROWN_AT, growFrom);
        // max(1, most) keeps a most of 0 from dividing by zero. For example, taken 10 and most 40
        // give a crack of 0.25.
        this.entityData.set(DATA_CRACK, Mth.clamp(taken / Math.max(1f, most), 0f, 1f));
    }

    public int copy() {
        return this.entityData.get(DATA_COPY);
    }

    public float crack() {
        return this.entityData.get(DATA_CRACK);
    }

    /** Fraction of its growth so far (0 at birth, 1 once fully risen). */
    public float grown(float partialTick) {
        // Growth is measured against the synced start time, so client and server agree. For
        // example, 30 ticks in gives 0.5; a start in the future stays at 0.
        return Mth.clamp((this.level().getGameTime() + partialTick - this.entityData.get(DATA_GROWN_AT)) / (float) GROW_TICKS, 0f, 1f);
    }

    /** Fully risen and not removed: only then can it be hurt. */
    public boolean standing() {
        return grown(0f) >= 1f && !this.isRemoved();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;
        OldestEntity o = OldestEntity.in(copy());
        // This is checked every server tick, so a dropped mooring goes away within one tick.
        if (o == null || !o.holds(this)) {
            // its Oldest is gone or no longer holds it
            discard();
            return;
        }
        // while still growing it sheds amethyst particles
        if (!standing() && this.tickCount % 4 == 0) {
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.AMETHYST_BLOCK.defaultBlockState()),
                    this.getX(), this.getY() + 0.2, this.getZ(), 6, 0.6, 0.1, 0.6, 0.05);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved() || !standing()) return false;
        // falls, drowning and fire never crack it; only player blows or
        // invulnerability-bypassing damage count
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FIRE)) return false;
        Entity by = source.getEntity();
        // A non-player attacker counts only if the damage bypasses invulnerability.
        if (!(by instanceof Player) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // at most one counted hit per 8 ticks, unless the damage bypasses invulnerability
        long gt = level.getGameTime();
        // Bypassing damage skips the 8-tick window but still resets lastHitAt.
        if (gt - lastHitAt < 8 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        lastHitAt = gt;
        OldestEntity o = OldestEntity.in(copy());
        if (o == null) { // its Oldest is gone
            discard();
            return false;
        }
        // every counted hit cracks it by at least 1
        taken += Math.max(1f, amount);
        entityData.set(DATA_CRACK, Mth.clamp(taken / Math.max(1f, most), 0f, 1f));
        level.playSound(null, getX(), getY() + 1.5, getZ(), OldestSounds.MOORING_HIT.get(),
                SoundSource.HOSTILE, 1.6f, 0.8f + random.nextFloat() * 0.3f);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.AMETHYST_CLUSTER.defaultBlockState()),
                getX(), getY() + 1.5, getZ(), 10, 0.4, 0.8, 0.4, 0.1);
        if (taken >= most) {
            // Attackers that are not server players are reported as null.
            o.mooringBroken(this, by instanceof ServerPlayer p ? p : null);
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The entity is never written to disk, so the empty save methods below lose nothing.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public ItemStack getPickResult() {
        // Pick-block on a mooring yields nothing.
        return ItemStack.EMPTY;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
