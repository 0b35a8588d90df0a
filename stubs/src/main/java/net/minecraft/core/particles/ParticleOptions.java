// Stand-in for Minecraft's ParticleOptions: options of a particle to spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
