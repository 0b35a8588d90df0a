// Stand-in for Minecraft's ParticleTypes: the built-in particle types.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {
    }
}
