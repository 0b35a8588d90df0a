// Stand-in for the host's shader uniform: keeps the values last set.
package com.mojang.blaze3d.shaders;

/**
 * The game's AbstractUniform setters do nothing; these store the values.
 */
public class AbstractUniform {
    private final float[] values = new float[4];

    public void set(float x) {
        values[0] = x;
    }

    public void set(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    public void set(float x, float y, float z) {
        set(x, y);
        values[2] = z;
    }

    public void set(float x, float y, float z, float w) {
        set(x, y, z);
        values[3] = w;
    }

    public float get(int index) {
        return values[index];
    }
}
