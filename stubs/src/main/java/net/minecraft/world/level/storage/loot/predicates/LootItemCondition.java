// Stand-in for Minecraft's LootItemCondition: a test on a loot roll; its codec names the registered condition type.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Only the inline DIRECT_CODEC exists here, while Minecraft's CODEC, which also accepts a
 * reference to a predicate from a data pack, is absent in this stub.
 */
public interface LootItemCondition extends Predicate<LootContext> {
    /** Writes a condition as its type's id under "condition" beside the type's own fields, and reads it back. */
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition input) {
            ResourceLocation id = BuiltInRegistries.LOOT_CONDITION_TYPE.getKey(input.getType());
            if (id == null) return DataResult.error(() -> "Unregistered loot condition type: " + input.getType());
            Map<String, T> out = new LinkedHashMap<>();
            out.put("condition", ops.createString(id.toString()));
            return ((MapCodec<LootItemCondition>) input.getType().codec()).encode(input, ops, out).map(ops::createMap);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<LootItemCondition> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T idValue = map.get("condition");
                if (idValue == null) return DataResult.error(() -> "Missing loot condition type");
                return ops.getStringValue(idValue).flatMap(id -> {
                    LootItemConditionType type = BuiltInRegistries.LOOT_CONDITION_TYPE.get(ResourceLocation.tryParse(id));
                    if (type == null) return DataResult.error(() -> "Unknown loot condition type: " + id);
                    return ((MapCodec<LootItemCondition>) type.codec()).decode(ops, map);
                });
            });
        }
    };

    LootItemConditionType getType();
}
