// Stand-in for Minecraft's LootItemFunctionType: a loot function type.
package net.minecraft.world.level.storage.loot.functions;

public record LootItemFunctionType<T>(com.mojang.serialization.MapCodec<T> codec) {
}
