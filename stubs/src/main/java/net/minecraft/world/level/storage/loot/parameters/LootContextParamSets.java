// Stand-in for Minecraft's LootContextParamSets: the loot parameter sets.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    private LootContextParamSets() {
    }
}
