// Stand-in for Minecraft's UpgradeData: data for upgrading old chunks (none here).
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
