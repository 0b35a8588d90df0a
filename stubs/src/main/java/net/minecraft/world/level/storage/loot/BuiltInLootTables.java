// Stand-in for Minecraft's BuiltInLootTables: the keys of the built-in loot tables.
package net.minecraft.world.level.storage.loot;

public final class BuiltInLootTables {
    private BuiltInLootTables() {
    }
}
