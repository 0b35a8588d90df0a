// Stand-in for Minecraft's GlobalPos: global position: a dimension and a block position.
package net.minecraft.core;

public record GlobalPos(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
}
