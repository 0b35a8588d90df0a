// Stand-in for Minecraft's DustColorTransitionOptions: dust particle fading between two colours.
package net.minecraft.core.particles;

public class DustColorTransitionOptions implements ParticleOptions {
}
