// Stand-in for Minecraft's BannerPattern: one pattern that can be laid on a banner.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
