package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render-side dressing for the Sunken Hall: no sky, clouds or weather, only a drowned green-grey
 * murk ({@link #FOG}, which {@link DreamerClient}'s fog hook breathes), and a lightmap of a faint
 * sea-green ambient plus block light, so the hall stays dark beyond its lamps.
 */
public class SunkenHallEffects extends DimensionSpecialEffects {
    /** Fog colour, a deep sea-green. */
    public static final Vec3 FOG = new Vec3(0.047, 0.094, 0.086);
    /** Lightmap ambient floor and block-light tint. */
    private static final float[] AMBIENT = {0.035f, 0.06f, 0.055f};
    private static final float[] BLOCK = {0.82f, 0.95f, 0.9f};

    public SunkenHallEffects() {
        // No clouds, no sky type; the hall has no ground to fog toward and no sun.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float daylightScale) {
        return FOG;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // Fog distances come from the fog hooks, not vanilla thick fog.
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Nothing above but the murk.
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return true;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f colors) {
        // Sky light is ignored: a faint ambient plus a curved, flicker-scaled block-light term.
        float linear = pixelX / 15f;
        float torch = linear / (4f - 3f * linear) * blockLightRedFlicker;
        colors.set(Math.min(1f, AMBIENT[0] + BLOCK[0] * torch),
                Math.min(1f, AMBIENT[1] + BLOCK[1] * torch),
                Math.min(1f, AMBIENT[2] + BLOCK[2] * torch));
    }
}
