/*
 * Holds one shared immediate buffer source, built on first use with a 1 << 18 = 262144-byte buffer
 * and then reused by every caller.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * A lazily created, shared immediate buffer source.
 */
public final class Immediate {
    private static MultiBufferSource.BufferSource buffers;

    private Immediate() {}

    public static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            buffers = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));
        }
        return buffers;
    }
}
