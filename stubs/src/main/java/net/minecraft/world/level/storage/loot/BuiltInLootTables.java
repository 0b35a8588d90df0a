// Stand-in for Minecraft's BuiltInLootTables: the keys of the built-in loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only two of Minecraft's built-in loot table keys.
 */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> PIGLIN_BARTERING = key("gameplay/piglin_bartering");
    public static final ResourceKey<LootTable> SNIFFER_DIGGING = key("gameplay/sniffer_digging");

    private BuiltInLootTables() {
    }

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(path));
    }
}
