// Stand-in for Minecraft's BlockStateConfiguration: a feature configuration naming one block state.
package net.minecraft.world.level.levelgen.feature.configurations;

public class BlockStateConfiguration implements FeatureConfiguration {
}
