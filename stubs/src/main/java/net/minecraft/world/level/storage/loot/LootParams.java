// Stand-in for Minecraft's LootParams: the parameters a loot table is rolled with.
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
