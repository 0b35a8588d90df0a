// Stand-in for Minecraft's LootItemConditionType: a registered kind of loot condition, with its codec.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;

public record LootItemConditionType(MapCodec<? extends LootItemCondition> codec) {
}
