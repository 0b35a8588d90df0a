package com.pelnovex.binding.cult.great.vigil;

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
 * The mask as its own hit target. Damage to it goes to the parent's {@code hurtMask}; it is never
 * saved.
 */
public class VigilMaskPart extends PartEntity<VigilEntity> {
    public static final float WIDE = 1.15F;
    public static final float TALL = 1.15F;

    private final EntityDimensions size = EntityDimensions.scalable(WIDE, TALL);

    public VigilMaskPart(VigilEntity parent) {
        super(parent);
        refreshDimensions();
    }

    /** Centres the part on the mask point, keeping the old position for interpolation. */
    void place(Vec3 mask) {
        this.xo = this.xOld = this.getX();
        this.yo = this.yOld = this.getY();
        this.zo = this.zOld = this.getZ();
        this.setPos(mask.x, mask.y - 0.575F, mask.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() {
        return this.getParent().isAlive();
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source) && this.getParent().hurtMask(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * The part is not a living entity, so vanilla never lands a critical hit on it; this applies
     * the usual falling-hit rules to it instead.
     */
    static void onCriticalHit(CriticalHitEvent event) {
        if (!(event.getTarget() instanceof VigilMaskPart) || event.isCriticalHit()) return;
        Player player = event.getEntity();
        if (player.getAttackStrengthScale(0.5F) > 0.9F && player.fallDistance > 0.0F
                && !player.onGround() && !player.onClimbable() && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS) && !player.isPassenger()
                && !player.isSprinting()) {
            event.setCriticalHit(true);
            event.setDamageMultiplier(1.5F);
        }
    }
}
