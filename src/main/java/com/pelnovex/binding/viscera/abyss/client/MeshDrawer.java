package com.pelnovex.binding.viscera.abyss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

// Emits a mesh layer's vertices into a vertex consumer under the given pose.
final class MeshDrawer {
	private MeshDrawer() {
	}

	/**
	 * Only the first size() vertices are emitted, in stored order, so the Shapes methods keep
	 * every primitive in groups of four.
	 */
	static void draw(Mesh.Layer layer, VertexConsumer vc, PoseStack.Pose pose, int overlay) {
		for (int i = 0; i < layer.size(); i++)
			vc.addVertex(pose, layer.x(i), layer.y(i), layer.z(i)).setColor(layer.color(i))
					.setUv(layer.u(i), layer.v(i)).setOverlay(overlay).setLight(layer.light(i))
					.setNormal(pose, layer.nx(i), layer.ny(i), layer.nz(i));
	}
}
