// Stand-in for the host's BufferUploader: "draws" a mesh by adding its vertices to a running count.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private static long drawnVertices;
    private static int draws;

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        drawnVertices += mesh.vertexCount();
        draws++;
        mesh.close();
    }

    public static long drawnVertices() {
        return drawnVertices;
    }

    public static int draws() {
        return draws;
    }
}
