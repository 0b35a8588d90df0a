// Stand-in for Minecraft's RegionStorageInfo: names a region storage.
package net.minecraft.world.level.chunk.storage;

public record RegionStorageInfo(String level, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, String type) {
}
