// Stand-in for the host's MeshData: the finished vertices of one buffer (their count, mode and format).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int vertexCount;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private boolean closed;

    public MeshData(int vertexCount, VertexFormat.Mode mode, VertexFormat format) {
        this.vertexCount = vertexCount;
        this.mode = mode;
        this.format = format;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
