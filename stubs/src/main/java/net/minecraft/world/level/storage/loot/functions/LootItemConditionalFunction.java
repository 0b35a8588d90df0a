// Stand-in for Minecraft's LootItemConditionalFunction: a loot function guarded by conditions.
package net.minecraft.world.level.storage.loot.functions;

public abstract class LootItemConditionalFunction {
}
