package com.pelnovex.binding.oldone.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.pelnovex.binding.client.IrisCompat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The shared way light itself is drawn: things made of light (the Old Ones' glows, beams, skies and
 * sigils) go through one additive, unlit, double-sided render type per texture, written at full
 * brightness. When a shader pack is in use ({@link #pack()}), its tone mapping would blow additive
 * light out, so every colour channel is first remapped by {@link #forPack}. A few small colour
 * helpers that the glow drawers share live here too.
 */
public final class Glow {
    private Glow() {}

    /** Full block and sky light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** One render type per texture, so each texture is its own batch and can be ended by name. */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

    /** Whether a shader pack is in use, so glow colours must go through {@link #forPack}. */
    public static boolean pack() {
        return IrisCompat.shadersInUse();
    }

    /**
     * Remaps a colour channel (0..1) for a shader pack: decodes it from gamma 2.2, compresses the
     * highlights, and encodes it again. An input of 1 comes out near 0.63, 0.5 near 0.14.
     */
    public static float forPack(float shown) {
        // The cap at 0.985 keeps 1 - y*y positive, so the square root never reaches zero.
        float y = Math.min(0.985f, (float) Math.pow(Math.max(shown, 0.0f), 2.2d));
        float q = y / (4.0f * Mth.sqrt(1.0f - y * y));
        return (float) Math.pow(q / 4.0f, 1.0d / 2.2d);
    }

    /** The additive glow render type for {@code texture}; the same instance every time. */
    public static RenderType type(ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture, t -> RenderType.create(
                "binding_glow_" + t.getPath().replace('/', '_'),
                DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false)));
    }

    /** One glow vertex, placed through {@code pose}; colours are remapped when {@code pack}. */
    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                              float r, float g, float b, float a, float u, float v, boolean pack) {
        if (pack) {
            r = forPack(r);
            g = forPack(g);
            b = forPack(b);
        }
        vc.addVertex(pose, x, y, z)
                .setColor(Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f), Mth.clamp(a, 0f, 1f))
                .setUv(u, v)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /** One glow vertex at a position already in the buffer's space. */
    public static void vertex(VertexConsumer vc, float x, float y, float z,
                              float r, float g, float b, float a, float u, float v, boolean pack) {
        if (pack) {
            r = forPack(r);
            g = forPack(g);
            b = forPack(b);
        }
        vc.addVertex(x, y, z)
                .setColor(Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f), Mth.clamp(a, 0f, 1f))
                .setUv(u, v)
                .setLight(FULL_BRIGHT)
                .setNormal(0f, 1f, 0f);
    }

    /** Smoothstep of {@code x} between the edges: 0 at or below {@code edge0}, 1 at or above {@code edge1}. */
    public static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Writes into {@code out} the red, green and blue of hue {@code h} (in turns; only its fraction
     * counts), saturation {@code s} and value {@code v}.
     */
    public static void hsv(float h, float s, float v, float[] out) {
        float hue = (h - (float) Math.floor(h)) * 6f;
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = v * (1f - s);
        float q = v * (1f - s * f);
        float t = v * (1f - s * (1f - f));
        switch (sector) {
            case 0 -> { out[0] = v; out[1] = t; out[2] = p; }
            case 1 -> { out[0] = q; out[1] = v; out[2] = p; }
            case 2 -> { out[0] = p; out[1] = v; out[2] = t; }
            case 3 -> { out[0] = p; out[1] = q; out[2] = v; }
            case 4 -> { out[0] = t; out[1] = p; out[2] = v; }
            default -> { out[0] = v; out[1] = p; out[2] = q; }
        }
    }
}
