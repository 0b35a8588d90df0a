package com.pelnovex.binding.oldone.oldest;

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
 * One segment of the boss's shell. The parent places it each tick; damage
 * taken by the segment is forwarded to the parent. It can only be picked
 * while marked hittable and while the parent is alive.
 */
public class OldestPart extends PartEntity<OldestEntity> {

    /** Ring indices, equator up. */
    public static final int EQUATOR = 0, SHOULDER = 1, UPPER = 2, CROWN = 3;

    public final int ring;
    public final int sector;
    final double theta;

    private AABB box = new AABB(0, 0, 0, 1, 1, 1);
    private boolean pickable;

    public OldestPart(OldestEntity body, int ring, int sector, double theta) {
        super(body);
        this.ring = ring;
        this.sector = sector;
        this.theta = theta;
    }

    /**
     * Move the segment onto this box, keeping its previous position as the
     * old position, and set whether it can be hit.
     */
    void place(AABB to, boolean canBeHit) {
        // Last tick's spot becomes the old position, so movement between ticks interpolates from
        // there.
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        box = to;
        Vec3 c = to.getCenter();
        // The position is the bottom centre of the box, as for any entity standing on its feet.
        setPosRaw(c.x, to.minY, c.z);
        // makeBoundingBox returns this same box, so later position updates keep it instead of a
        // size-derived one.
        setBoundingBox(to);
        pickable = canBeHit;
    }

    @Override
    protected AABB makeBoundingBox() {
        // The Entity constructor builds a box before the field initialiser has run, when box is
        // still null.
        return box == null ? super.makeBoundingBox() : box;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() {
        // Once the parent dies, no segment can be targeted.
        return pickable && getParent().isAlive();
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        // Middle-clicking a segment gives nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return isInvulnerableTo(source) ? false
                : getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // The segment counts as the boss itself in entity comparisons.
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The width follows the box's x size only; a box deeper in z is not reflected here.
        return EntityDimensions.scalable((float) box.getXsize(), (float) box.getYsize());
    }

    @Override
    public boolean shouldBeSaved() {
        // Segments are never written to disk; they exist only while the parent places them.
        return false;
    }
}
