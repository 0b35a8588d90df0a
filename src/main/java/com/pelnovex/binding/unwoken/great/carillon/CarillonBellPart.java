package com.pelnovex.binding.unwoken.great.carillon;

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
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

/**
 * The Carillon's bell as a separate hitbox. Damage to it is handed to the parent's {@code hurtBell}.
 */
public class CarillonBellPart extends PartEntity<CarillonEntity> {

   /** Height of the bell's bottom above the parent's feet. */
   public static final float BOTTOM = 2.3f;
   /**
    * With BOTTOM 2.3, the bell spans 2.3 to 3.45 above the parent's feet, inside the parent's 4.5
    * height. At 2.15 it is also wider than the parent's 1.95.
    */
   public static final float TALL   = 1.15f;
   public static final float WIDE   = 2.15f;

   private final EntityDimensions size = EntityDimensions.scalable(WIDE, TALL);

   public CarillonBellPart(CarillonEntity carillon) {
      super(carillon);
      // The size field is assigned only after super() returns, so the dimensions are worked out
      // again here to pick up WIDE by TALL.
      this.refreshDimensions();
   }

   /** Moves the part above the parent, keeping the previous position for interpolation. */
   void place(CarillonEntity carillon) {
      // The old positions are set to where the part stood before this move, so a client draws it
      // sliding from there instead of jumping.
      this.xo = this.xOld = this.getX();
      this.yo = this.yOld = this.getY();
      this.zo = this.zOld = this.getZ();
      this.setPos(carillon.getX(), carillon.getY() + BOTTOM, carillon.getZ());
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
      // Once the parent is dead, the bell can no longer be aimed at.
      return this.getParent().isAlive();
   }

   @Nullable
   @Override
   public ItemStack getPickResult() {
      return this.getParent().getPickResult();
   }

   @Override
   public boolean hurt(DamageSource source, float amount) {
      // The part's own invulnerability is checked first. After that the parent decides, and its
      // answer is returned.
      return !this.isInvulnerableTo(source) && this.getParent().hurtBell(source, amount);
   }

   @Override
   public boolean is(Entity entity) {
      // The parent counts as the same entity, so any code that compares entities treats the bell
      // and the body as one.
      return this == entity || this.getParent() == entity;
   }

   @Override
   public EntityDimensions getDimensions(Pose pose) {
      return this.size;
   }

   @Override
   public boolean shouldBeSaved() {
      // The part is never saved on its own. It exists only through its parent.
      return false;
   }

   /**
    * Applies the ordinary falling-blow critical rule to the bell, which is not a living entity and so
    * does not get it by default.
    */
   static void onCriticalHit(CriticalHitEvent event) {
      // Other targets, and blows that already count as critical, are left alone.
      if (!(event.getTarget() instanceof CarillonBellPart) || event.isCriticalHit()) return;
      Player player = event.getEntity();
      // This needs at least 0.9 of full attack strength, a fall under way, and none of the states
      // that stop a vanilla critical.
      if (player.getAttackStrengthScale(0.5f) > 0.9f
            && player.fallDistance > 0f
            && !player.onGround()
            && !player.onClimbable()
            && !player.isInWater()
            && !player.hasEffect(MobEffects.BLINDNESS)
            && !player.isPassenger()
            && !player.isSprinting()) {
         event.setCriticalHit(true);
         // The blow does 1.5 times the damage, as a vanilla critical hit does.
         event.setDamageMultiplier(1.5F);
      }
   }
}
