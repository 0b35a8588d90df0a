// Stand-in for Minecraft's WorldgenRandom: a random source with world-generation seeding.
package net.minecraft.world.level.levelgen;

public class WorldgenRandom extends LegacyRandomSource {
}
