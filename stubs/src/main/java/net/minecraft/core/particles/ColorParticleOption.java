// Stand-in for Minecraft's ColorParticleOption: a particle tinted with an ARGB colour.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return create(type, 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b));
    }

    private static int channel(float v) {
        // Clamps to 0..1 and rounds, so 0.5 gives 128. Minecraft's float factory floors without
        // clamping, which gives 127.
        return Math.round(Math.max(0.0F, Math.min(1.0F, v)) * 255.0F);
    }

    public int getColor() {
        return color;
    }

    public float getRed() {
        return (color >> 16 & 255) / 255.0F;
    }

    public float getGreen() {
        return (color >> 8 & 255) / 255.0F;
    }

    public float getBlue() {
        return (color & 255) / 255.0F;
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
