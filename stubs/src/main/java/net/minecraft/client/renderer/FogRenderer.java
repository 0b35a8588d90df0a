// Stand-in for the host's FogRenderer: each frame's fog colour and fog planes, with the view events, and switching fog off by moving it out of reach.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FogRenderer {
    /** The fog of a clear day, before the time of day dims it. */
    private static final Vec3 DAY_FOG = new Vec3(0.75, 0.85, 1.0);

    private FogRenderer() {
    }

    /** The frame's fog colour: the day's fog dimmed through the dimension's effects, then as the colour event leaves it. */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level) {
        float brightness = Mth.clamp(Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
        Vec3 color = level.effects().getBrightnessDependentFogColor(DAY_FOG, brightness);
        ViewportEvent.ComputeFogColor event = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(
                Minecraft.getInstance().gameRenderer, camera, partialTick, (float) color.x, (float) color.y, (float) color.z));
        RenderSystem.setShaderFogColor(event.getRed(), event.getGreen(), event.getBlue());
    }

    /** The fog planes of the sky or the terrain; a cancelled fog event's planes and shape replace them. */
    public static void setupFog(Camera camera, FogMode mode, float farPlaneDistance, boolean foggy, float partialTick) {
        FogType type = camera.getFluidInCamera();
        float start;
        float end;
        if (type == FogType.WATER) {
            start = -8.0F;
            end = 96.0F;
        } else if (mode == FogMode.FOG_SKY) {
            start = 0.0F;
            end = farPlaneDistance;
        } else if (foggy) {
            start = farPlaneDistance * 0.05F;
            end = Math.min(farPlaneDistance, 192.0F) * 0.5F;
        } else {
            end = farPlaneDistance;
            start = end - Mth.clamp(end / 10.0F, 4.0F, 64.0F);
        }
        FogShape shape = mode == FogMode.FOG_SKY ? FogShape.SPHERE : FogShape.CYLINDER;
        ViewportEvent.RenderFog event = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(
                Minecraft.getInstance().gameRenderer, camera, partialTick, mode, type, end, start, shape));
        if (event.isCanceled()) {
            start = event.getNearPlaneDistance();
            end = event.getFarPlaneDistance();
            shape = event.getFogShape();
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
        RenderSystem.setShaderFogShape(shape);
    }

    public static void setupNoFog() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
