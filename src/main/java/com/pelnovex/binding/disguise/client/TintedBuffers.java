package com.pelnovex.binding.disguise.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Buffers that pass everything through to the ones they wrap but multiply each vertex's colour
 * by a fixed tint. {@link DisguiseRender} draws the worn corpse through them, tinted from fresh
 * toward rotten as it rots.
 */
final class TintedBuffers implements MultiBufferSource {
    private final MultiBufferSource inner;
    private final float r, g, b;

    TintedBuffers(MultiBufferSource inner, float r, float g, float b) {
        this.inner = inner;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return new Tinted(inner.getBuffer(type));
    }

    /** One wrapped buffer: the colour is scaled, every other element passes unchanged. */
    private final class Tinted implements VertexConsumer {
        private final VertexConsumer out;

        Tinted(VertexConsumer out) {
            this.out = out;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            out.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            out.setColor(scale(red, r), scale(green, g), scale(blue, b), alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            out.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            out.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            out.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            out.setNormal(x, y, z);
            return this;
        }
    }

    private static int scale(int channel, float by) {
        return Math.max(0, Math.min(255, Math.round(channel * by)));
    }
}
