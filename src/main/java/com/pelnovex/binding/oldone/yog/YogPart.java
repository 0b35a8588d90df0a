package com.pelnovex.binding.oldone.yog;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * A hit-box piece of a {@link YogBody}. Damage taken by a piece is passed on to
 * {@link #getParent()}.
 */
public class YogPart extends PartEntity<YogBody> {
    /**
     * Piece index; CORE marks the core piece.
     */
    public final int index;

    /** Index of the core piece. */
    public static final int CORE = -1;

    private EntityDimensions size = EntityDimensions.scalable(1.0F, 1.0F);
    private boolean pickable;

    public YogPart(YogBody body, int index) {
        super(body);
        this.index = index;
        this.refreshDimensions();
    }

    /**
     * @param x,y,z centre of the piece
     * @param across width and height of the box
     * @param canBeHit whether the piece can be picked
     */
    void place(double x, double y, double z, float across, boolean canBeHit) {
        // The old position is set to the last placed spot before moving, so each placement
        // interpolates from the previous one.
        this.xo = this.xOld = this.getX();
        this.yo = this.yOld = this.getY();
        this.zo = this.zOld = this.getZ();
        // Never smaller than 0.1 across.
        float size = Math.max(0.1F, across);
        // The box is rebuilt only when the width changes by more than 0.05, not on every call.
        if (Math.abs(size - this.size.width()) > 0.05F) {
            this.size = EntityDimensions.scalable(size, size);
            this.refreshDimensions();
        }
        // Centre the box vertically on the given point.
        this.setPos(x, y - this.size.height() * 0.5D, z);
        this.pickable = canBeHit;
    }

    /** Whether this is the core piece. */
    public boolean isCore() {
        return this.index == CORE;
    }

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
        // Pieces stop being pickable once the body is dead.
        return this.pickable && this.getParent().isAlive();
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    /** Passes damage on to the parent body. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable sources are turned away here and never reach the body.
        return !this.isInvulnerableTo(source) && this.getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // The body counts as the same entity, so hits on a piece and on the body are not told
        // apart.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Pieces are never written to the save; they exist only through their body.
        return false;
    }
}
