// Stand-in for Minecraft's UpgradeData: data for upgrading old chunks.
package net.minecraft.world.level.chunk;

public class UpgradeData {
}
