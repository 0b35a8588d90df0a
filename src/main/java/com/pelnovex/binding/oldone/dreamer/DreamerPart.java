/*
 * A hitbox attached to a DreamerEntity whose box is set from outside by each call to place. Damage
 * goes to the parent's hurtPart together with the part itself, so the body can tell which kind and
 * index was hit. kind is meant to hold one of the five constants, and index is kept as given.
 * Parts define no synced data, read and write nothing to saves, and are never saved.
 */
package com.pelnovex.binding.oldone.dreamer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * A hitbox on a Dreamer. Damage dealt to it is passed on to the body.
 */
public class DreamerPart extends PartEntity<DreamerEntity> {
    public static final int GREAT_EYE = 0;
    public static final int GREAT = 1;
    public static final int LESSER_EYE = 2;
    public static final int LESSER = 3;
    public static final int ARM = 4;

    public final int kind;
    public final int index;
    private AABB box = new AABB(0, 0, 0, 1, 1, 1);
    private boolean pickable;

    public DreamerPart(DreamerEntity body, int kind, int index) {
        super(body);
        this.kind = kind;
        this.index = index;
    }

    /** Moves this hitbox to {@code to}; {@code canBeHit} sets whether it can
     *  be picked. */
    void place(AABB to, boolean canBeHit) {
        // Old-position fields take the current position before the move, so interpolation runs
        // from where the part was to where it is now.
        this.xo = this.xOld = getX();
        this.yo = this.yOld = getY();
        this.zo = this.zOld = getZ();
        this.box = to;
        Vec3 c = to.getCenter();
        // The entity position is the box's bottom centre, and the given box is then set directly
        // as the bounding box.
        setPosRaw(c.x, to.minY, c.z);
        setBoundingBox(to);
        this.pickable = canBeHit;
    }

    @Override
    protected AABB makeBoundingBox() {
        // Falls back to the default box only if a null box was placed.
        return box == null ? super.makeBoundingBox() : box;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {}

    @Override
    public boolean isPickable() {
        // A part can be picked only while flagged by place and while its body is alive.
        return this.pickable && getParent().isAlive();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part takes no damage itself. The result is whatever the body's hurtPart returns,
        // unless the part is invulnerable to the source.
        return !this.isInvulnerableTo(source) && getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Treating the body as equal lets identity checks see the part and its body as one entity.
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The width comes from the box's x size only; its z size is not used.
        return EntityDimensions.scalable((float) box.getXsize(), (float) box.getYsize());
    }

    /** Parts never enter a save. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
