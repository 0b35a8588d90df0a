package com.pelnovex.binding.backofsky.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.client.IrisCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render-side dressing for the Back of the Sky: a custom sky, no vanilla clouds or weather, a
 * dim bluish fog that swells with the shared breath, and a lightmap of faint ambient plus block
 * light.
 *
 * <p>When shaders are in use the cloud layer is buried far below the world instead of being
 * disabled with NaN.
 */
public class WhorlEffects extends DimensionSpecialEffects {
    /** Fog colour, around sRGB (13,11,28). */
    public static final Vec3 FOG = new Vec3(0.051, 0.043, 0.11);
    /** Lightmap ambient floor and block-light tint. */
    private static final float[] AMBIENT = {0.04f, 0.036f, 0.068f};
    private static final float[] BLOCK = {0.90f, 0.93f, 1.00f};
    /** Fog start and the cap on the fog far plane, before the breath swell. */
    public static final float FOG_START = 48f;
    public static final float FOG_END = 240f;
    /** Length of one breath, in ticks. */
    public static final int BREATH = 280;
    /** Cloud height used when a shader is present. */
    private static final float CLOUDS_BURIED = -2048f;

    public WhorlEffects() {
        // No ground and no vanilla sky type; getCloudHeight decides the cloud height actually
        // used.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    /** Where the current breath is in its {@link #BREATH}-tick clock, 0..1. */
    public static float breathPhase(ClientLevel level, float pt) {
        // Example: game time 420 and pt 0.5 give (140 + 0.5) / 280 ≈ 0.502.
        return ((level.getGameTime() % BREATH) + pt) / BREATH;
    }

    /** The shared breath as a 0..1 level: a smoothstep swell up to the crest at 0.22 of the
     *  cycle, then a slower smoothstep back down. */
    public static float breath(ClientLevel level, float pt) {
        float p = breathPhase(level, pt);
        // Rises over the first 0.22 of the cycle and falls over the next 0.60. From 0.82 to 1 the
        // falling smoothstep is clamped at 1, so the breath rests at 0. Example: p = 0.11 gives
        // 0.5.
        return p < 0.22f ? smooth(p / 0.22f) : 1 - smooth((p - 0.22f) / 0.60f);
    }

    private static float smooth(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        // Smoothstep 3t² − 2t³ gives 0 at 0 and 1 at 1, with flat ends, so the swell has no kinks.
        return t * t * (3 - 2 * t);
    }

    @Override
    public float getCloudHeight() {
        return IrisCompat.shadersInUse() ? CLOUDS_BURIED : Float.NaN;
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float daylightScale) {
        return FOG;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // Always false, so vanilla thick fog never applies here; fog comes from the fog event
        // handlers below.
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks,
                             float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        WhorlSky.render(level, partialTick, modelViewMatrix, camera);
        // Returning true stops vanilla from drawing its own sky.
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks,
                                float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ,
                                Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // Suppress vanilla clouds.
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks,
                                     float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return true; // no rain or snow drawn
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks,
                            Camera camera) {
        return true; // no rain splashes or sounds
    }

    @Override
    public void adjustLightmapColors(ClientLevel level,
                                     float partialTicks, float skyDarken, float blockLightRedFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f colors) {
        // Sky light is ignored: faint ambient plus a curved, flicker-scaled block-light term.
        float linear = pixelX / 15f;
        // Curve x / (4 − 3x): 0 stays 0 and 15 reaches 1, while level 8 gives only about 0.22,
        // scaled by the flicker.
        float torch = linear / (4f - 3f * linear) * blockLightRedFlicker;
        // At block light 15 with flicker 1, this gives (0.94, 0.966, 1.0); blue is capped at 1.
        colors.set(Math.min(1f, AMBIENT[0] + BLOCK[0] * torch),
                Math.min(1f, AMBIENT[1] + BLOCK[1] * torch),
                Math.min(1f, AMBIENT[2] + BLOCK[2] * torch));
    }

    // -- fog ----------

    private static boolean here() {
        Minecraft mc = Minecraft.getInstance();
        // Null before a world is joined; the fog hooks act only inside the realm.
        return mc.level != null && BackOfSky.isRealm(mc.level);
    }

    private static boolean ours(Camera camera) {
        // Leave fluid fog alone.
        if (camera.getFluidInCamera() != FogType.NONE) return false;
        // Leave blindness and darkness fog alone.
        return !(camera.getEntity() instanceof LivingEntity living)
                || (!living.hasEffect(MobEffects.BLINDNESS)
                && !living.hasEffect(MobEffects.DARKNESS));
    }

    /** Caps the far plane at {@link #FOG_END}, swelled with the breath, and uses spherical fog. */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Fluid, blindness and darkness fog keep their vanilla handling.
        if (!here() || !ours(event.getCamera())) return;
        Minecraft mc = Minecraft.getInstance();
        // Far plane grows by up to 14% at the crest of the breath.
        float push = 1f + 0.14f * breath(mc.level, (float) event.getPartialTick());
        float far = Math.min(FOG_END, event.getFarPlaneDistance()) * push;
        // Sky fog starts at distance 0. Terrain fog start is capped at 40% of the far plane so it
        // stays below the far plane at short render distances. Example: far 64 gives near 25.6
        // instead of 48.
        event.setNearPlaneDistance(event.getMode()
                == FogRenderer.FogMode.FOG_SKY ? 0f
                : Math.min(FOG_START * push, far * 0.4f));
        event.setFarPlaneDistance(far);
        event.setFogShape(FogShape.SPHERE);
        // The new near, far and shape take effect only when the event is cancelled.
        event.setCanceled(true);
    }

    /** Sets the fog to {@link #FOG}, darkened slightly as the breath swells. */
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!here() || !ours(event.getCamera())) return;
        // Darkens the fog by up to 22% at the crest, while the fog distance swells.
        float breath = 1f - 0.22f * breath(Minecraft.getInstance().level, (float) event.getPartialTick());
        event.setRed((float) FOG.x * breath);
        event.setGreen((float) FOG.y * breath);
        event.setBlue((float) FOG.z * breath);
    }
}
