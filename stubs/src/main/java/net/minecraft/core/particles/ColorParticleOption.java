// Stand-in for Minecraft's ColorParticleOption: a particle with a colour.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
}
