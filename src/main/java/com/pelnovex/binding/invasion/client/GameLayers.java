/*
 * Adapts a Minecraft buffer source to the Layers interface that the drawing code writes through:
 * each texture method picks a render type and asks the wrapped source for that type's vertex
 * consumer, so drawings never name render types themselves.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/** The entity {@link Layers} over Minecraft's entity buffer source. */
final class GameLayers implements Layers {

    private final MultiBufferSource buffers;

    private GameLayers(final MultiBufferSource buffers) {
        this.buffers = buffers;
    }

    /**
     * Each call builds a new wrapper, so the wrapper lives only as long as the frame's buffer
     * source it holds.
     */
    static Layers of(final MultiBufferSource buffers) {
        return new GameLayers(buffers);
    }

    @Override
    public VertexConsumer solid(ResourceLocation texture) {
        // A cutout type with no backface culling, so both sides of open or thin meshes show.
        return buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
    }

    @Override
    public VertexConsumer eyes(ResourceLocation texture) {
        return buffers.getBuffer(RenderType.eyes(texture));
    }

    @Override
    public VertexConsumer glow(ResourceLocation texture) {
        return buffers.getBuffer(Glow.type(texture));
    }

    @Override
    public boolean pack() {
        return Glow.pack();
    }

    @Override
    public Quaternionf camera() {
        // Read live from the client's entity render dispatcher at each call, so it follows the
        // current camera.
        return Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation();
    }
}
