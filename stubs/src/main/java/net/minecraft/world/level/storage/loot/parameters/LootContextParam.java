// Stand-in for Minecraft's LootContextParam: a typed loot parameter key.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParam<T> {
}
