package com.pelnovex.binding.viscera.realm.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render-side dressing of the Viscera: its own sky drawn by {@link VisceraSky}, no clouds, rain
 * or snow, a dark blood-red haze as the fog colour (which {@link VisceraClient} breathes), and a
 * lightmap with a warm red floor in the dark.
 */
public class VisceraEffects extends DimensionSpecialEffects {

    /** The haze: dark arterial red. */
    public static final Vec3 HAZE = new Vec3(0.24, 0.035, 0.045);
    /** The lightmap's floor in the dark, and the tint of block light. */
    private static final float[] AMBIENT = {0.09f, 0.025f, 0.03f};
    private static final float[] BLOCK = {1.0f, 0.88f, 0.82f};

    public VisceraEffects() {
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
        return VisceraSky.render(level, partialTick, modelViewMatrix, camera);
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
        // No sky light reaches inside the body: a red floor plus curved block light.
        float linear = pixelX / 15f;
        float torch = linear / (4f - 3f * linear) * blockLightRedFlicker;
        colors.set(Math.min(1f, AMBIENT[0] + BLOCK[0] * torch),
                Math.min(1f, AMBIENT[1] + BLOCK[1] * torch),
                Math.min(1f, AMBIENT[2] + BLOCK[2] * torch));
    }
}
