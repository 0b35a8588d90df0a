package com.pelnovex.binding.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Render-side dressing of the End of Times: its own sky with the giant eye (see
 * {@link EndOfTimesSky}), no clouds, rain or snow, and a deep red-black fog.
 */
public class EndOfTimesEffects extends DimensionSpecialEffects {

    /** The fog's colour: near black, with blood in it. */
    public static final Vec3 FOG = new Vec3(0.09, 0.015, 0.02);

    public EndOfTimesEffects() {
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float daylightScale) {
        return FOG;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return EndOfTimesSky.render(level, partialTick, modelViewMatrix, camera);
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
}
