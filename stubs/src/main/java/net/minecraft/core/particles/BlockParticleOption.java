// Stand-in for Minecraft's BlockParticleOption: a particle showing a block state.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
