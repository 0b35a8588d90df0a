// Stand-in for the host's FogRenderer: fog modes, and switching fog off by moving it out of reach.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public final class FogRenderer {
    private FogRenderer() {
    }

    public static void setupNoFog() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
