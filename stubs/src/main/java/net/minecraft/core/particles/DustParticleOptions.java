// Stand-in for Minecraft's DustParticleOptions: coloured dust particle options.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
}
