package com.pelnovex.binding.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render-side dressing of the Eldritch Deep: its own sky (a black sun and slow tentacles, see
 * {@link EldritchDeepSky}), no clouds or weather, a green-black haze, and a lightmap where only
 * block light and a faint green floor show. The fog itself is pulled close by
 * {@link EldritchDeepClient}.
 */
public class EldritchDeepEffects extends DimensionSpecialEffects {

    /** The Deep's haze, a dark sickly green. */
    public static final Vec3 HAZE = new Vec3(0.055, 0.085, 0.06);
    /** The lightmap's floor in the dark, and the tint of block light. */
    private static final float[] AMBIENT = {0.035f, 0.06f, 0.04f};
    private static final float[] BLOCK = {0.85f, 1.0f, 0.85f};

    public EldritchDeepEffects() {
        // No clouds, no vanilla sky, no ground fog of vanilla's own.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float daylightScale) {
        return HAZE;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return EldritchDeepSky.render(level, partialTick, modelViewMatrix, camera);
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
        // Sky light counts for nothing down here: a green floor plus curved block light.
        float linear = pixelX / 15f;
        float torch = linear / (4f - 3f * linear) * blockLightRedFlicker;
        colors.set(Math.min(1f, AMBIENT[0] + BLOCK[0] * torch),
                Math.min(1f, AMBIENT[1] + BLOCK[1] * torch),
                Math.min(1f, AMBIENT[2] + BLOCK[2] * torch));
    }
}
