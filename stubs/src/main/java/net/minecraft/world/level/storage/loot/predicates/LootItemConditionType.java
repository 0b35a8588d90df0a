// Stand-in for Minecraft's LootItemConditionType: a loot condition type.
package net.minecraft.world.level.storage.loot.predicates;

public record LootItemConditionType(com.mojang.serialization.MapCodec<? extends LootItemCondition> codec) {
}
