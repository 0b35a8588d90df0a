// Stand-in for Minecraft's WorldGenLevel: the level view that features are placed into.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
