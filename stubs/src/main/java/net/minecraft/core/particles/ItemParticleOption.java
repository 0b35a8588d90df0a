// Stand-in for Minecraft's ItemParticleOption: a particle showing an item.
package net.minecraft.core.particles;

public class ItemParticleOption implements ParticleOptions {
}
