// Stand-in for Minecraft's ConsumeItemTrigger: met when a player finishes eating or drinking an item.
package net.minecraft.advancements.critereon;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger extends SimpleCriterionTrigger<ConsumeItemTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ItemStack stack) {
        trigger(player, instance -> instance.matches(stack));
    }

    /** An optional player condition and the item that must be consumed. */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<Item> item) implements SimpleInstance {
        /**
         * The item field is a plain item id here, unlike the game, which reads an item predicate
         * object.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                BuiltInRegistries.ITEM.byNameCodec().optionalFieldOf("item").forGetter(TriggerInstance::item)
        ).apply(i, TriggerInstance::new));

        public boolean matches(ItemStack stack) {
            return item.isEmpty() || stack.is(item.get());
        }
    }
}
