// Stand-in for NeoForge's LivingChangeTargetEvent: posted when a mob is about to change its attack target.
package net.neoforged.neoforge.event.entity.living;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private final @Nullable LivingEntity originalAboutToBeSetTarget;
    private @Nullable LivingEntity newAboutToBeSetTarget;
    private final LivingTargetType targetType;

    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity originalTarget, LivingTargetType targetType) {
        super(entity);
        this.originalAboutToBeSetTarget = originalTarget;
        this.newAboutToBeSetTarget = originalTarget;
        this.targetType = targetType;
    }

    public @Nullable LivingEntity getOriginalAboutToBeSetTarget() {
        return originalAboutToBeSetTarget;
    }

    public @Nullable LivingEntity getNewAboutToBeSetTarget() {
        return newAboutToBeSetTarget;
    }

    public void setNewAboutToBeSetTarget(@Nullable LivingEntity newAboutToBeSetTarget) {
        this.newAboutToBeSetTarget = newAboutToBeSetTarget;
    }

    public LivingTargetType getTargetType() {
        return targetType;
    }

    public enum LivingTargetType {
        MOB_TARGET,
        BEHAVIOR_TARGET
    }
}
