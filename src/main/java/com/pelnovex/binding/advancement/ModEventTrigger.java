package com.pelnovex.binding.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * One criterion trigger for the mod's many named moments ("rip_eye", "summon_circle_2", ...).
 * An advancement names the event it waits for; one that names none is met by any event.
 */
public class ModEventTrigger extends SimpleCriterionTrigger<ModEventTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /** Meets every criterion of this player's advancements that waits for {@code event}. */
    public void trigger(ServerPlayer player, String event) {
        this.trigger(player, instance -> instance.matches(event));
    }

    /** A criterion: an optional player condition and the event it waits for. */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<String> event)
            implements SimpleCriterionTrigger.SimpleInstance {

        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                Codec.STRING.optionalFieldOf("event").forGetter(TriggerInstance::event)
        ).apply(i, TriggerInstance::new));

        boolean matches(String fired) {
            return event.isEmpty() || event.get().equals(fired);
        }
    }
}
