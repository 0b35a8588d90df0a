package com.pelnovex.binding.viscera.heart.client;

/** Receives one vertex from the mesh code; the owner turns it into its own vertex format. */
public interface MeshSink {
    /**
     * Meshes calls this in groups of four; each group is one quad.
     */
    void vertex(float x, float y, float z, float u, float v, int argb, float nx, float ny, float nz);
}
