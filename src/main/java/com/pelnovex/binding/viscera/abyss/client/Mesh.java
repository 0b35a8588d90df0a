/*
 * Stores vertices for custom geometry in flat arrays per layer: each vertex takes eight floats
 * (position, normal, uv) at vertex*8 and two ints (color, light) at vertex*2. Writers append
 * through vertex, and readers walk indices below size(). clear only rewinds the sizes, so the
 * arrays are reused from frame to frame.
 */
package com.pelnovex.binding.viscera.abyss.client;

import java.util.Arrays;

// Layered vertex buffer: each layer stores position, normal and uv as floats plus color and light as ints.
public final class Mesh {
	private final Layer[] layers;

	public Mesh(int layerCount) {
		layers = new Layer[layerCount];
		for (int i = 0; i < layerCount; i++)
			layers[i] = new Layer();
	}

	public Layer layer(int index) {
		return layers[index];
	}

	public void clear() {
		for (Layer layer : layers)
			layer.size = 0;
	}

	public static final class Layer {
		/**
		 * Both arrays start with room for 512 vertices (4096/8 and 1024/2).
		 */
		float[] floats = new float[4096];
		int[] ints = new int[1024]; // color, light
		int size;

		public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int argb, int light) {
			// Both arrays double together and keep their 4:1 ratio. For example, the 513th vertex
			// needs 4104 floats, so 4096 grows to 8192 and the ints grow to 2048.
			if (size * 8 + 8 > floats.length) {
				floats = Arrays.copyOf(floats, floats.length * 2);
				ints = Arrays.copyOf(ints, ints.length * 2);
			}
			int f = size * 8;
			int i = size * 2;
			floats[f] = x;
			floats[f + 1] = y;
			floats[f + 2] = z;
			floats[f + 3] = nx;
			floats[f + 4] = ny;
			floats[f + 5] = nz;
			floats[f + 6] = u;
			floats[f + 7] = v;
			ints[i] = argb;
			ints[i + 1] = light;
			size++;
		}

		public void vertex(V3 p, V3 n, float u, float v, int argb, int light) {
			vertex(p.x, p.y, p.z, n.x, n.y, n.z, u, v, argb, light);
		}

		public int size() {
			return size;
		}

		/**
		 * The accessors do not check against size; an index past it returns data left over from
		 * before the last clear.
		 */
		public float x(int vertex) {
			return floats[vertex * 8];
		}

		public float y(int vertex) {
			return floats[vertex * 8 + 1];
		}

		public float z(int vertex) {
			return floats[vertex * 8 + 2];
		}

		public float nx(int vertex) {
			return floats[vertex * 8 + 3];
		}

		public float ny(int vertex) {
			return floats[vertex * 8 + 4];
		}

		public float nz(int vertex) {
			return floats[vertex * 8 + 5];
		}

		public float u(int vertex) {
			return floats[vertex * 8 + 6];
		}

		public float v(int vertex) {
			return floats[vertex * 8 + 7];
		}

		public int color(int vertex) {
			return ints[vertex * 2];
		}

		public int light(int vertex) {
			return ints[vertex * 2 + 1];
		}
	}
}
