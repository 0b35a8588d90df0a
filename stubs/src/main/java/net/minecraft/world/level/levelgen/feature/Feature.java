// Stand-in for Minecraft's Feature: a world-generation feature that places blocks.
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC extends FeatureConfiguration> {
}
