// Stand-in for Minecraft's LevelStorageSource: the world saves folder.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
}
