// Stand-in for Minecraft's DimensionTransition: where an entity goes when it changes dimension.
package net.minecraft.world.level.portal;

public record DimensionTransition(net.minecraft.server.level.ServerLevel newLevel, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 speed, float yRot, float xRot) {
}
