// Stand-in for the host's UVPair: a texture coordinate pair.
package net.minecraft.client.model.geom.builders;

public record UVPair(float u, float v) {
}
