package com.pelnovex.binding.viscera.abyss;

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
 * One hit box along a Gutwyrm's body. It is a {@link PartEntity}: damage to it goes to the parent, and it is
 * never saved.
 */
public class GutwyrmPart extends PartEntity<GutwyrmEntity> {

    /** Where along the parent's body this part sits. */
    public final float along;
    /**
     * Fixed at construction, and used for every pose.
     */
    private final EntityDimensions size;

    public GutwyrmPart(GutwyrmEntity gutwyrm, float along, float radius) {
        super(gutwyrm);
        this.along = along;
        // radius is used as both width and height, so the part's box is as tall as it is wide.
        this.size = EntityDimensions.scalable(radius, radius);
        this.refreshDimensions(); // after size: refreshDimensions reads it
    }

    /**
     * No state of its own is synced or saved; everything lives in the parent.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag compound) { }
    @Override protected void addAdditionalSaveData(CompoundTag compound) { }

    /**
     * Parts stop taking clicks and hits once the parent is dead.
     */
    @Override public boolean isPickable() { return this.getParent().isAlive(); }

    @Nullable
    @Override public ItemStack getPickResult() { return this.getParent().getPickResult(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first, then the damage goes to the parent's
        // hurtBody, whose result is returned.
        return !this.isInvulnerableTo(source) && this.getParent().hurtBody(source, amount);
    }

    /**
     * Makes an identity test against the Gutwyrm match any of its parts as well.
     */
    @Override public boolean is(Entity entity) { return this == entity || this.getParent() == entity; }
    @Override public EntityDimensions getDimensions(Pose pose) { return size; }
    @Override public boolean shouldBeSaved() { return false; }
}
