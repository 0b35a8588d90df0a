// Stand-in for Minecraft's FeaturePlaceContext: what a feature is placed with.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
}
