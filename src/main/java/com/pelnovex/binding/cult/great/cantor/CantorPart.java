package com.pelnovex.binding.cult.great.cantor;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

/**
 * A hitbox part of the Cantor. Each part has its own size and forwards damage, picking and
 * identity to the parent.
 */
public class CantorPart extends PartEntity<CantorEntity> {

    /** Part id for {@link CantorEntity#hurtPart} — the throat. */
    public static final byte THROAT = 0;

    /** Part id for {@link CantorEntity#hurtPart} — the lure. */
    public static final byte LURE = 1;

    private final byte which;
    private final EntityDimensions size;

    /**
     * Width and height set this part's own hitbox, separate from the parent's size and fixed for
     * the part's lifetime.
     */
    public CantorPart(CantorEntity parent, byte which, float width, float height) {
        super(parent);
        this.which = which;
        this.size = EntityDimensions.scalable(width, height);
        // Apply this part's own size to its bounding box.
        refreshDimensions();
    }

    public byte which() {
        return which;
    }

    /** Moves the part to the given position, keeping its previous position for interpolation. */
    void place(Vec3 at) {
        // Setting both previous-position fields before moving lets interpolation run from where
        // the part was, so it does not jump to the new spot.
        this.xo = this.xOld = getX();
        this.yo = this.yOld = getY();
        this.zo = this.zOld = getZ();
        this.setPos(at.x, at.y, at.z);
    }

    /** Parts keep no synced or saved data of their own. */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        // Once the parent dies, its parts can no longer be picked or targeted.
        return getParent().isAlive();
    }

    /** Picking a part yields the parent's pick result. */
    @Override
    @Nullable
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part rejects sources it is immune to. All other damage goes through the parent,
        // tagged with this part's id.
        if (isInvulnerableTo(source)) return false;
        return getParent().hurtPart(which, source, amount);
    }

    /** A part counts as the same entity as itself and its parent. */
    @Override
    public boolean is(Entity entity) {
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The same size is returned for every pose.
        return size;
    }

    /** Parts are never saved. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Grants a critical hit on a part when the attacking player meets the usual jump-attack
     * conditions but the event did not already flag a crit.
     */
    static void onCriticalHit(CriticalHitEvent event) {
        // Only hits on a part are changed, and a crit the event already grants is left as it is.
        if (!(event.getTarget() instanceof CantorPart)) return;
        if (event.isCriticalHit()) return;

        Player player = event.getEntity();
        boolean crit = player.getAttackStrengthScale(0.5F) > 0.9F && player.fallDistance > 0.0F
                && !player.onGround() && !player.onClimbable() && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS) && !player.isPassenger() && !player.isSprinting();
        if (crit) {
            event.setCriticalHit(true);
            // The hit does half again its damage, so 10 becomes 15.
            event.setDamageMultiplier(1.5F);
        }
    }
}
