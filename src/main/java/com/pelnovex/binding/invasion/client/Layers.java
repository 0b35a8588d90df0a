package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * Where a model part draws: the live world buffers in-game ({@link GameLayers}) or another
 * buffer supplied by the caller.
 */
public interface Layers {
	/** Opaque skin. */
	VertexConsumer solid(ResourceLocation texture);

	/** Eye-style emissive layer. */
	VertexConsumer eyes(ResourceLocation texture);

	/** Glow layer. */
	VertexConsumer glow(ResourceLocation texture);

	/** Whether packed light is used for this sink. */
	boolean pack();

	/** Camera rotation. */
	Quaternionf camera();

	/** Texture path helper: {@code textures/entity/invasion/<name>.png}. */
	static ResourceLocation texture(String name) {
		// Gives binding:textures/entity/invasion/<name>.png. The name must use only valid
		// resource-path characters, or construction throws.
		return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/invasion/" + name + ".png");
	}
}
