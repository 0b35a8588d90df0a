// Stand-in for Minecraft's ArmorStand: a living stand that holds equipment and never moves by itself.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public boolean isMarker() { return marker; }

    public void setMarker(boolean marker) {
        this.marker = marker;
        refreshDimensions();
    }

    public boolean isSmall() { return small; }

    public void setSmall(boolean small) {
        this.small = small;
        refreshDimensions();
    }

    public boolean isShowArms() { return showArms; }

    public void setShowArms(boolean showArms) { this.showArms = showArms; }

    public boolean isNoBasePlate() { return noBasePlate; }

    public void setNoBasePlate(boolean noBasePlate) { this.noBasePlate = noBasePlate; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean isPickable() { return super.isPickable() && !marker; }

    @Override
    public boolean isAffectedByPotions() { return false; }

    @Override
    public boolean attackable() { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isRemoved() || marker || isInvulnerableTo(source)) return false;
        // Any damage with a causing entity removes the stand at once and drops nothing in this
        // stub, while Minecraft's armor stand needs a second quick hit from a survival player and
        // drops itself.
        if (source.getEntity() != null || source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            kill();
            return true;
        }
        return false;
    }

    @Override
    public void kill() { remove(RemovalReason.KILLED); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Marker", marker);
        tag.putBoolean("Small", small);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", noBasePlate);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        marker = tag.getBoolean("Marker");
        small = tag.getBoolean("Small");
        showArms = tag.getBoolean("ShowArms");
        noBasePlate = tag.getBoolean("NoBasePlate");
    }
}
