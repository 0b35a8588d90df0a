// Stand-in for Minecraft's LootContextParams: the loot parameters.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParams {
    private LootContextParams() {
    }
}
