package com.pelnovex.binding.spoils;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Undertow (Tidewalker), thrown like a trident. On its first hit, entity or
 * block, it opens a whirlpool on the surface below and puts the weapon on
 * cooldown; once it has struck it flies back to its thrower through walls.
 * If the thrower is in another dimension, the shaft goes straight into their
 * inventory.
 */
public class UndertowEntity extends AbstractArrow {
    /** Return strength, as a loyalty level. */
    private static final int HOMING = 3;
    /**
     * Synced so clients can draw the glint. It is set at the throw and recomputed on load rather
     * than saved.
     */
    private static final EntityDataAccessor<Boolean> FOIL = SynchedEntityData.defineId(UndertowEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set once the shaft has hit something; from then on it only returns.
     */
    private boolean struck;
    /**
     * Makes the whirlpool and cooldown happen at most once per shaft, even across a save.
     */
    private boolean opened;
    /**
     * Ticks spent returning. At 0 the return sound has not yet played.
     */
    public int returning;

    public UndertowEntity(EntityType<? extends UndertowEntity> type, Level level) {
        super(type, level);
    }

    public UndertowEntity(Level level, LivingEntity thrower, ItemStack weapon) {
        super(SpoilsEntities.UNDERTOW.get(), thrower, level, weapon, null);
        this.entityData.set(FOIL, weapon.hasFoil());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FOIL, false);
    }

    public boolean isFoil() {
        return this.entityData.get(FOIL);
    }

    @Override
    public void tick() {
        // Lying in the ground for more than 4 ticks counts as a strike, so the shaft heads home.
        if (this.inGroundTime > 4) this.struck = true;
        Entity owner = this.getOwner();
        // An owner in another dimension gets the shaft straight back (or dropped at their feet).
        if (!this.level().isClientSide && this.pickup == Pickup.ALLOWED) {
            // A null owner may be in another level. All players are searched once a second rather
            // than every tick.
            ServerPlayer away = owner instanceof ServerPlayer here ? here : (owner == null && this.tickCount % 20 == 0 ? ownerElsewhere() : null);
            if (away != null && away.level() != this.level() && away.isAlive() && !away.isRemoved()) {
                ItemStack back = this.getPickupItem();
                // With a full inventory the shaft drops at the owner's feet.
                if (!away.getInventory().add(back)) away.drop(back, false);
                this.discard();
                // The shaft is discarded, so the normal tick is skipped.
                return;
            }
        }
        // Falling out of the world counts as a strike, so the shaft starts returning.
        if (!this.struck && owner != null && this.getY() < this.level().getMinBuildHeight()) this.struck = true;
        // No-physics is set once returning starts, so the return keeps going even if struck is
        // unset.
        if ((this.struck || this.isNoPhysics()) && owner != null) {
            // A dead or spectating owner ends the return. A pickup-allowed shaft drops where it
            // is; any other is lost.
            if (!this.homeAlive()) {
                if (!this.level().isClientSide && this.pickup == Pickup.ALLOWED) this.spawnAtLocation(this.getPickupItem(), 0.1f);
                this.discard();
            } else {
                this.setNoPhysics(true);
                Vec3 home = owner.getEyePosition().subtract(this.position());
                // Closes 4.5% of the height gap each tick (0.015 × 3).
                this.setPosRaw(this.getX(), this.getY() + (home.y * 0.015 * HOMING), this.getZ());
                // Keeps the client from interpolating across the vertical jump.
                if (this.level().isClientSide) this.yOld = this.getY();
                // Speed decays 5% per tick and gains 0.15 toward the owner's eyes.
                this.setDeltaMovement(this.getDeltaMovement().scale(0.95).add(home.normalize().scale(0.05 * HOMING)));
                // Plays only on the first returning tick, loud enough to be heard from afar.
                if (this.returning == 0) this.playSound(SpoilsSounds.UNDERTOW_RETURN.get(), 10.0f, 1.0f);
                this.returning++;
            }
        }
        super.tick();
    }

    /** Finds the owner among all online players, in any level. */
    @javax.annotation.Nullable
    private ServerPlayer ownerElsewhere() {
        if (this.level().getServer() == null) return null;
        for (ServerPlayer candidate : this.level().getServer().getPlayerList().getPlayers()) {
            if (this.ownedBy(candidate)) return candidate;
        }
        return null;
    }

    private boolean homeAlive() {
        Entity owner = this.getOwner();
        return owner != null && owner.isAlive() && !(owner instanceof ServerPlayer p && p.isSpectator());
    }

    // A shaft that has already struck hits nothing more.
    @Override
    @javax.annotation.Nullable
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        // A struck shaft passes through entities on its way home.
        return this.struck ? null : super.findHitEntity(from, to);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = this.getOwner();
        // With no owner, the shaft is its own attacker.
        DamageSource source = this.damageSources().trident(this, owner == null ? this : owner);
        // Base damage before enchantment changes, which are applied only on the server.
        float damage = 11.0f;
        if (this.level() instanceof ServerLevel level) damage = net.minecraft.world.item.enchantment.EnchantmentHelper.modifyDamage(level, this.getWeaponItem(), target, source, damage);

        // Set before the hit, so the shaft returns even when the damage is refused.
        this.struck = true;
        if (target.hurt(source, damage)) {
            // Endermen take the hit but nothing else: no whirlpool, no bounce.
            if (target.getType() == EntityType.ENDERMAN) return;
            if (this.level() instanceof ServerLevel level) {
                net.minecraft.world.item.enchantment.EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, this.getWeaponItem());
            }
            if (target instanceof LivingEntity living) {
                this.doKnockback(living, source);
                this.doPostHurtEffects(living);
            }
        }
        // Open the whirlpool and bounce off the target like a trident.
        this.open(target.position(), target);
        // Reverses and nearly stops the shaft: a horizontal speed of 2 becomes -0.02.
        this.setDeltaMovement(this.getDeltaMovement().multiply(-0.01, -0.1, -0.01));
        this.playSound(SpoilsSounds.UNDERTOW_HIT.get(), 1.0f, 1.0f);
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult result) {
        super.onHitBlock(result);
        // Only a shaft that has not yet struck opens a pool on a block; open also guards with
        // opened.
        if (!this.struck) this.open(result.getLocation(), null);
    }

    private void open(Vec3 at, @javax.annotation.Nullable Entity entity) {
        if (this.opened || !(this.level() instanceof ServerLevel level)) return;
        this.opened = true;
        LivingEntity thrower = this.getOwner() instanceof LivingEntity living ? living : null;
        WhirlpoolEntity.open(level, thrower, floor(level, at), entity);
        // 240 ticks is 12 seconds, and only player throwers get it.
        if (thrower instanceof Player player) player.getCooldowns().addCooldown(SpoilsItems.UNDERTOW.get(), 240);
    }

    // Walks down up to seven blocks for a fluid surface or the top of a solid
    // block to open the pool on; falls back to the hit point itself.
    private static Vec3 floor(ServerLevel level, Vec3 at) {
        // Starts half a block up. A hit at y = 64.0 checks block 64 first, then 63, whose top is
        // 64.
        net.minecraft.core.BlockPos.MutableBlockPos cursor = net.minecraft.core.BlockPos.containing(at.x, at.y + 0.5, at.z).mutable();
        for (int i = 0; i < 7; i++) {
            // Only the surface of a fluid counts: a fluid block with no fluid above it.
            if (!level.getFluidState(cursor).isEmpty() && level.getFluidState(cursor.above()).isEmpty()) {
                return new Vec3(at.x, cursor.getY() + level.getFluidState(cursor).getHeight(level, cursor), at.z);
            }
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                // Uses the top of the collision shape, so a bottom slab at y 63 gives 63.5.
                return new Vec3(at.x, cursor.getY() + level.getBlockState(cursor).getCollisionShape(level, cursor).max(net.minecraft.core.Direction.Axis.Y), at.z);
            }
            cursor.move(0, -1, 0);
        }
        // Nothing within 7 blocks down, so the pool opens at the hit point.
        return at;
    }

    @Override
    public ItemStack getWeaponItem() {
        return this.getPickupItemStackOrigin();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(SpoilsItems.UNDERTOW.get());
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.TRIDENT_HIT_GROUND;
    }

    // A returning shaft goes straight into its owner's inventory.
    @Override
    protected boolean tryPickup(Player player) {
        // Lets the owner take a returning shaft even where the normal pickup refuses. If the
        // inventory is full, it stays in the world.
        return super.tryPickup(player) || (this.isNoPhysics() && this.ownedBy(player)
                && player.getInventory().add(this.getPickupItem()));
    }

    // Only the owner can touch an owned shaft.
    @Override
    public void playerTouch(Player player) {
        // Any player may touch a shaft that has no owner.
        if (this.ownedBy(player) || this.getOwner() == null) super.playerTouch(player);
    }

    // Shafts that can be picked up never despawn.
    @Override
    public void tickDespawn() {
        // Shafts with other pickup rules still despawn normally.
        if (this.pickup != Pickup.ALLOWED) super.tickDespawn();
    }

    @Override
    protected float getWaterInertia() {
        // Loses only 1% of its speed per tick in water.
        return 0.99f;
    }

    @Override
    public boolean shouldRender(double cameraX, double cameraY, double cameraZ) {
        // Always rendered, whatever the camera distance.
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(1.2);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.struck = tag.getBoolean("Struck");
        this.opened = tag.getBoolean("Opened");
        // Glint state is not saved; it comes from the stored item.
        this.entityData.set(FOIL, this.getPickupItemStackOrigin().hasFoil());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Struck", this.struck);
        tag.putBoolean("Opened", this.opened);
    }
}
