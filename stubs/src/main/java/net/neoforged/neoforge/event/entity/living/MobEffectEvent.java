// Stand-in for NeoForge's MobEffectEvent: posted as effects are checked, added, expire and are removed.
package net.neoforged.neoforge.event.entity.living;

import javax.annotation.Nullable;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class MobEffectEvent extends LivingEvent {
    private final @Nullable MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity entity, @Nullable MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public @Nullable MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    public static class Remove extends MobEffectEvent implements ICancellableEvent {
        public Remove(LivingEntity entity, MobEffectInstance effectInstance) {
            super(entity, effectInstance);
        }
    }

    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity entity, MobEffectInstance effectInstance) {
            super(entity, effectInstance);
        }
    }

    public static class Added extends MobEffectEvent {
        private final @Nullable MobEffectInstance oldEffectInstance;
        private final @Nullable Entity effectSource;

        public Added(LivingEntity entity, @Nullable MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, @Nullable Entity effectSource) {
            super(entity, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.effectSource = effectSource;
        }

        public @Nullable MobEffectInstance getOldEffectInstance() {
            return oldEffectInstance;
        }

        public @Nullable Entity getEffectSource() {
            return effectSource;
        }
    }

    public static class Applicable extends MobEffectEvent {
        private final @Nullable Entity effectSource;
        private Result result;

        public Applicable(LivingEntity entity, MobEffectInstance effectInstance, @Nullable Entity effectSource) {
            super(entity, effectInstance);
            this.effectSource = effectSource;
            this.result = Result.DEFAULT;
        }

        public @Nullable Entity getEffectSource() {
            return effectSource;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public boolean getApplicationResult() {
            return result == Result.APPLY || result == Result.DEFAULT && getEntity().canBeAffected(getEffectInstance());
        }

        public enum Result {
            APPLY,
            DEFAULT,
            DO_NOT_APPLY
        }
    }
}
