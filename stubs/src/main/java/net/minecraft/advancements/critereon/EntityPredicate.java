// Stand-in for Minecraft's EntityPredicate: reads entity conditions from advancement data (by entity type).
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class EntityPredicate {
    /** {"type": "ns:id"} matches entities of that type; {} matches any. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.STRING.optionalFieldOf("type").codec()
            .comapFlatMap(type -> {
                // Only a "type" id is read, unlike the game's codec, which also takes full entity
                // predicates, type tags or loot conditions.
                if (type.isEmpty()) {
                    return DataResult.success(new ContextAwarePredicate(e -> true, ""));
                }
                ResourceLocation id = ResourceLocation.tryParse(type.get());
                EntityType<?> entityType = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
                if (entityType == null) {
                    return DataResult.error(() -> "Unknown entity type " + type.get());
                }
                return DataResult.success(new ContextAwarePredicate(e -> e.getType() == entityType, type.get()));
            }, p -> p.description().isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(p.description()));

    private EntityPredicate() {
    }
}
