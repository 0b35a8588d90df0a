package com.pelnovex.binding.viscera.horrors.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.viscera.horrors.ViewPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HorrorsClient {

    private static final ResourceLocation LID =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/skinless_eyelid.png");
    private static final int CLOSING = 2;
    private static final int SHUT = 6;
    private static final int OPENING = 3;
    /** Fraction of the screen height each lid covers when fully shut. */
    private static final float LID_HEIGHT = 0.75F;

    private static int blinkAge = -1;

    private static float fov = 70.0F;
    private static float sentFov = -1.0F;
    private static float sentAspect = -1.0F;
    private static int sinceSent;
    private static int sentLevel;
    private static int sentCamera = -1;

    private HorrorsClient() {
    }

    /** Starts a blink of the screen lids. */
    public static void blink() {
        blinkAge = 0;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The blink does not advance while the game is paused.
        if (mc.isPaused()) return;
        // A blink lasts CLOSING + SHUT + OPENING = 11 ticks; when blinkAge passes 11 it returns to
        // -1, meaning no blink.
        if (blinkAge >= 0 && ++blinkAge > CLOSING + SHUT + OPENING) {
            blinkAge = -1;
        }
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            // Not in a world: forget what was sent, so the view is announced again
            // once a world is joined.
            sentLevel = 0;
            sentCamera = -1;
            return;
        }

        sinceSent++;
        // The height is raised to at least 1 so a zero-height window cannot divide by zero.
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        int camera = mc.options.getCameraType().ordinal();
        // The identity of the level object stands for the level; a new object counts as a change.
        int level = System.identityHashCode(mc.level);
        // Changes up to 1.5 degrees of field of view or 0.02 of aspect are not sent.
        boolean changed = Math.abs(fov - sentFov) > 1.5F || Math.abs(aspect - sentAspect) > 0.02F;
        // A new level or camera mode is sent at once.
        boolean urgent = level != sentLevel || camera != sentCamera;
        // Smaller changes of field of view or aspect are rate-limited.
        if (urgent || (changed && sinceSent >= 4)) {
            PacketDistributor.sendToServer(new ViewPayload(fov, aspect, camera));
            sentFov = fov;
            sentAspect = aspect;
            sentCamera = camera;
            sentLevel = level;
            sinceSent = 0;
        }
    }

    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Only the pass that uses the configured field of view is recorded.
        if (event.usedConfiguredFov()) {
            fov = (float) event.getFOV();
        }
    }

    public static void onRenderGuiLayer(RenderGuiLayerEvent.Post event) {
        if (blinkAge < 0 || !event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) return;
        // Close over CLOSING ticks, stay shut for SHUT ticks, open over OPENING ticks, eased.
        float t = blinkAge + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float shut;
        if (t < CLOSING) shut = t / CLOSING;
        else if (t < CLOSING + SHUT) shut = 1.0F;
        else shut = 1.0F - (t - CLOSING - SHUT) / OPENING;
        // t runs past the last phase before the reset, so the value is clamped into 0..1.
        shut = Mth.clamp(shut, 0.0F, 1.0F);
        // Smoothstep easing: 0.25 becomes 0.15625, 0.5 stays 0.5, 1 stays 1.
        shut = shut * shut * (3.0F - 2.0F * shut);
        if (shut <= 0.001F) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        int lid = Mth.ceil(h * LID_HEIGHT);
        // Shut 0 puts the lid a full lid height above the screen, shut 1 at 0; with h = 240, lid =
        // 180 and shut 0.5, y = -90.
        int y = Math.round((shut - 1.0F) * lid);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // The mirrored lid's negative scale reverses its winding, which culling would drop.
        RenderSystem.disableCull();
        // Top lid, shifted up by the part that is still open.
        g.blit(LID, 0, y, w, lid, 0.0F, 0.0F, 64, 64, 64, 64);
        // Bottom lid: the same texture mirrored vertically from the bottom edge.
        g.pose().pushPose();
        // Flipping about the bottom edge lets the same y place the bottom lid.
        g.pose().translate(0.0F, h, 0.0F);
        g.pose().scale(1.0F, -1.0F, 1.0F);
        g.blit(LID, 0, y, w, lid, 0.0F, 0.0F, 64, 64, 64, 64);
        g.pose().popPose();
        // The render state changed above is put back for the layers drawn later.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}
