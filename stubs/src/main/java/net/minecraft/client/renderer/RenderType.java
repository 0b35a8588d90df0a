// Stand-in for the host's RenderType: a render state known by its name; one instance per name.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_NAME = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType named(String name, VertexFormat format, CompositeState state) {
        // Every type made here uses QUADS, a buffer size of 1536, crumbling on and sorting off,
        // and is kept by its name. The real types differ, so do not read these values as the
        // library's: lines draws in LINES mode, and translucent uses a far larger buffer and sorts
        // on upload.
        return BY_NAME.computeIfAbsent(name, n -> new RenderType(n, format, VertexFormat.Mode.QUADS, 1536, true, false, state));
    }

    private static RenderType textured(String kind, ResourceLocation texture, VertexFormat format) {
        // The state holds only the texture, with all other shards null. In the real entity types,
        // shader, transparency, lightmap and overlay are set as well.
        return named(kind + "[" + texture + "]", format, new CompositeState(null, new TextureStateShard(texture, false, false), null, null, null,
                null, null, false));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return textured("entity_solid", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return textured("entity_cutout", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return textured("entity_translucent", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return textured("entity_translucent_cull", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return textured("item_entity_translucent_cull", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return textured("armor_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType outline(ResourceLocation texture) {
        return textured("outline", texture, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public static RenderType text(ResourceLocation texture) {
        return textured("text", texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return textured("beacon_beam(" + translucent + ")", texture, DefaultVertexFormat.BLOCK);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return textured("eyes", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return textured("energy_swirl(" + u + "," + v + ")", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType solid() {
        return named("solid", DefaultVertexFormat.BLOCK, null);
    }

    public static RenderType cutout() {
        return named("cutout", DefaultVertexFormat.BLOCK, null);
    }

    public static RenderType cutoutMipped() {
        return named("cutout_mipped", DefaultVertexFormat.BLOCK, null);
    }

    public static RenderType translucent() {
        return named("translucent", DefaultVertexFormat.BLOCK, null);
    }

    public static RenderType lightning() {
        return named("lightning", DefaultVertexFormat.POSITION_COLOR, null);
    }

    public static RenderType lines() {
        return named("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, null);
    }

    public String name() {
        return name;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public CompositeState state() {
        return state;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.state, state);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public static final class CompositeState {
        final ShaderStateShard shaderState;
        final TextureStateShard textureState;
        final TransparencyStateShard transparencyState;
        final WriteMaskStateShard writeMaskState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final boolean outline;

        CompositeState(ShaderStateShard shaderState, TextureStateShard textureState, TransparencyStateShard transparencyState,
                       WriteMaskStateShard writeMaskState, CullStateShard cullState, LightmapStateShard lightmapState,
                       OverlayStateShard overlayState, boolean outline) {
            this.shaderState = shaderState;
            this.textureState = textureState;
            this.transparencyState = transparencyState;
            this.writeMaskState = writeMaskState;
            this.cullState = cullState;
            this.lightmapState = lightmapState;
            this.overlayState = overlayState;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + shaderState + ", " + textureState + ", " + transparencyState + ", "
                    + writeMaskState + ", " + cullState + ", " + lightmapState + ", " + overlayState + ", outline=" + outline + "]";
        }
    }

    public static final class CompositeStateBuilder {
        /**
         * Shader and texture start null here. The real builder starts them at its no-shader and
         * no-texture shards.
         */
        private ShaderStateShard shaderState;
        private TextureStateShard textureState;
        private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
        private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
        private CullStateShard cullState = CULL;
        private LightmapStateShard lightmapState = NO_LIGHTMAP;
        private OverlayStateShard overlayState = NO_OVERLAY;

        CompositeStateBuilder() {
        }

        public CompositeStateBuilder setShaderState(ShaderStateShard state) {
            shaderState = state;
            return this;
        }

        public CompositeStateBuilder setTextureState(TextureStateShard state) {
            textureState = state;
            return this;
        }

        public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
            transparencyState = state;
            return this;
        }

        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
            writeMaskState = state;
            return this;
        }

        public CompositeStateBuilder setCullState(CullStateShard state) {
            cullState = state;
            return this;
        }

        public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
            lightmapState = state;
            return this;
        }

        public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
            overlayState = state;
            return this;
        }

        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState(shaderState, textureState, transparencyState, writeMaskState, cullState, lightmapState,
                    overlayState, outline);
        }
    }
}
