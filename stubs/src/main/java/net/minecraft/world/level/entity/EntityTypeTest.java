// Stand-in for Minecraft's EntityTypeTest: tests and casts entities to a type.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}
