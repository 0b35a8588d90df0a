// Stand-in for Minecraft's DustColorTransitionOptions: a dust particle fading from one colour to another.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/**
 * Unlike Minecraft's class, no codec is declared here, so these options cannot be encoded.
 */
public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f fromColor;
    private final Vector3f toColor;
    private final float scale;

    public DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) {
        this.fromColor = new Vector3f(fromColor);
        this.toColor = new Vector3f(toColor);
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    public Vector3f getFromColor() {
        return fromColor;
    }

    public Vector3f getToColor() {
        return toColor;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public ParticleType<DustColorTransitionOptions> getType() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }
}
