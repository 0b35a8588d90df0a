package com.pelnovex.binding.oldone.mother;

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
 * A hitbox part of the Mother. Damage to a part is passed to her.
 */
public class MotherPart extends PartEntity<MotherEntity> {
	/**
	 * These are the values for kind. Only EYE and HEART have their own checks here.
	 */
	public static final int BODY_TALL = 0;
	public static final int BODY_WIDE = 1;
	public static final int EYE = 2;
	public static final int HEART = 3;

	public final int kind;

	/**
	 * The part is 1×1 until place gives it a size.
	 */
	private EntityDimensions size = EntityDimensions.scalable(1.0f, 1.0f);
	private boolean pickable;
	private boolean solid;

	public MotherPart(MotherEntity body, int kind) {
		super(body);
		this.kind = kind;
		this.refreshDimensions();
	}

	/**
	 * Put the part where its point is.
	 *
	 * {@code x}, {@code y} and {@code z} are where the point sits, and the
	 * entity's base is dropped half its height below that, so the part is
	 * centred on the point. The size is only refreshed when it changes by
	 * more than 0.05.
	 */
	void place(double x, double y, double z, float width, float height, boolean pickable, boolean solid) {
		// The previous positions are set before the move, so rendering interpolates from the last
		// placement to the new one.
		this.xo = this.xOld = this.getX();
		this.yo = this.yOld = this.getY();
		this.zo = this.zOld = this.getZ();

		// A size is never smaller than 0.1 on either side.
		float w = Math.max(0.1f, width);
		float h = Math.max(0.1f, height);
		if (Math.abs(w - this.size.width()) > 0.05f || Math.abs(h - this.size.height()) > 0.05f) {
			this.size = EntityDimensions.scalable(w, h);
			this.refreshDimensions();
		}

		// This uses the kept size. After a change of 0.05 or less, the centring still uses the old
		// height.
		this.setPos(x, y - this.size.height() * 0.5, z);
		this.pickable = pickable;
		this.solid = solid;
	}

	public boolean isEye() {
		return this.kind == EYE;
	}

	public boolean isHeart() {
		return this.kind == HEART;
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
		// Once the Mother is dead, her parts can no longer be targeted or collided with.
		return this.pickable && this.getParent().isAlive();
	}

	@Override
	public boolean canBeCollidedWith() {
		return this.solid && this.getParent().isAlive();
	}

	@Nullable
	@Override
	public ItemStack getPickResult() {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean hurt(DamageSource source, float damage) {
		/* The parent decides what a hit on this part does. */
		return !this.isInvulnerableTo(source) && this.getParent().hurtPart(this, source, damage);
	}

	@Override
	public boolean is(Entity entity) {
		// A part counts as the same entity as its parent.
		return this == entity || this.getParent() == entity;
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return this.size;
	}

	@Override
	public boolean shouldBeSaved() {
		// Parts are never saved.
		return false;
	}
}
