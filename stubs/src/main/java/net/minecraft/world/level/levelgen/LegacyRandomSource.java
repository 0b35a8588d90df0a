// Stand-in for Minecraft's LegacyRandomSource: a seeded random source.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource implements net.minecraft.util.RandomSource {
}
