// Stand-in for the host's RenderSystem: render state calls accepted and their state kept to be read back.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Every setter here only stores its value for the matching getter. The game's RenderSystem asserts
 * the render thread and forwards each call to OpenGL, and it has no read-back getters such as
 * isBlendEnabled, blendSource or isCullEnabled. The defaults (depth mask and culling on, blend
 * factors ONE and ZERO, fog end 1) are simply the values these getters report before any setter
 * runs.
 */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Map<Integer, ResourceLocation> SHADER_TEXTURES = new HashMap<>();
    private static boolean blend;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static GlStateManager.SourceFactor sourceFactor = GlStateManager.SourceFactor.ONE;
    private static GlStateManager.DestFactor destFactor = GlStateManager.DestFactor.ZERO;
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static final float[] FOG_COLOR = {0.0F, 0.0F, 0.0F};
    private static FogShape fogShape = FogShape.SPHERE;
    private static boolean fancy;
    private static Supplier<ShaderInstance> shader = () -> null;

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        sourceFactor = source;
        destFactor = dest;
    }

    public static void defaultBlendFunc() {
        blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    public static GlStateManager.SourceFactor blendSource() {
        return sourceFactor;
    }

    public static GlStateManager.DestFactor blendDest() {
        return destFactor;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static boolean isDepthMask() {
        return depthMask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static boolean isCullEnabled() {
        return cull;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    public static void setShaderFogColor(float red, float green, float blue) {
        FOG_COLOR[0] = red;
        FOG_COLOR[1] = green;
        FOG_COLOR[2] = blue;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES.put(unit, texture);
    }

    /**
     * Returns the location stored for the unit, or null if none was set; the game's
     * getShaderTexture returns an integer GL texture id instead.
     */
    public static ResourceLocation getShaderTexture(int unit) {
        return SHADER_TEXTURES.get(unit);
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }

    public static void runAsFancy(Runnable action) {
        boolean was = fancy;
        fancy = true;
        try {
            action.run();
        } finally {
            fancy = was;
        }
    }

    public static boolean isFancy() {
        return fancy;
    }
}
