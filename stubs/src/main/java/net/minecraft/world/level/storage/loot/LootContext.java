// Stand-in for Minecraft's LootContext: the context a loot table is rolled in.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
