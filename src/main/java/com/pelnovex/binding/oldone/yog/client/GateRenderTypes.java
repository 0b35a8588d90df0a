package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The two render types that the gate and its globes need beside the additive glow of
 * {@link com.pelnovex.binding.oldone.client.Glow}: the {@link #bubble} for lit, see-through skins
 * (globes, films) drawn from both sides with entity vertices, and the {@link #shade} for dark,
 * unlit shadows laid behind the glows with glow vertices. Each is one instance per texture, so a
 * stage can end its own batch by name.
 */
public final class GateRenderTypes {
    private GateRenderTypes() {}

    private static final Map<ResourceLocation, RenderType> BUBBLES = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> SHADES = new HashMap<>();

    /** A translucent, lit, double-sided skin over {@code texture}, with entity vertices. */
    public static RenderType bubble(ResourceLocation texture) {
        return BUBBLES.computeIfAbsent(texture, t -> RenderType.create(
                "binding_bubble_" + t.getPath().replace('/', '_'),
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                1536,
                true,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(true)));
    }

    /** A dark, blended, unlit shade over {@code texture}, with the glow's vertices; it writes no depth. */
    public static RenderType shade(ResourceLocation texture) {
        return SHADES.computeIfAbsent(texture, t -> RenderType.create(
                "binding_shade_" + t.getPath().replace('/', '_'),
                DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false)));
    }
}
