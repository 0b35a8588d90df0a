package com.pelnovex.binding.viscera.taker.client;

/**
 * Receives the vertices of the Taker's arm mesh.
 */
public interface ArmSink {

  /**
   * @param light lantern light at the vertex, from 0 to 1.
   */
  void vertex(float x, float y, float z, float u, float v,
              int argb, float nx, float ny, float nz, float light);
}
