/*
 * Draws an engulfed host from inside its cell's render pass and fades a screen film in and out
 * while the local player rides a cell. The cell renderer calls drawHeld, which sets a flag for the
 * length of the draw. The render-pre handler checks that flag, so it lets that call through but
 * cancels the host's own pass. The tick handler eases film toward 1 or 0 and keeps the previous
 * tick's value in filmO. The GUI handler blends the two by partial tick into the film's opacity.
 */
package com.pelnovex.binding.viscera.drifters.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.viscera.drifters.PhagocyteEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client side of being engulfed: the swallowed host is drawn inside the cell instead of by its own render pass, and
 *  a film fades over the screen while the local player is inside a cell. */
public final class EngulfedClient {

    private static final ResourceLocation FILM = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/misc/phagocyte_engulfed.png");
    private static final int FILM_W = 320;
    private static final int FILM_H = 180;

    /** Set while {@link #drawHeld} re-renders the host, so its own render-pre event can't cancel that call. */
    private static boolean drawingHeld;

    /**
     * Film opacity in 0 to 1; filmO holds the previous tick's value, and ticks counts unpaused
     * ticks to drive the breathing phase.
     */
    private static float film;
    private static float filmO;
    private static int ticks;

    private EngulfedClient() {
    }

    /** Draw the swallowed host once, offset to its spot in the cell. Called from inside the cell's render pass. */
    static void drawHeld(PhagocyteEntity cell, Entity held, float partialTick, PoseStack pose,
                         MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        Camera camera = dispatcher.camera;
        if (camera == null) {
            return;
        }
        // The camera's own entity is skipped in first person, where its body would cover the view,
        // but drawn when the camera is detached.
        if (held == camera.getEntity() && !camera.isDetached()) {
            return;
        }
        // A local player other than the camera entity is drawn only if it is this client's player
        // and not a spectator.
        if (held instanceof LocalPlayer && camera.getEntity() != held) {
            if (held != mc.player || mc.player.isSpectator()) {
                return;
            }
        }
        // The pose is already at the cell, so each axis is the difference of the two interpolated
        // positions; a host at x 10.5 in a cell at x 10.0 draws at 0.5.
        double x = Mth.lerp(partialTick, held.xOld, held.getX()) - Mth.lerp(partialTick, cell.xOld, cell.getX());
        double y = Mth.lerp(partialTick, held.yOld, held.getY()) - Mth.lerp(partialTick, cell.yOld, cell.getY());
        double z = Mth.lerp(partialTick, held.zOld, held.getZ()) - Mth.lerp(partialTick, cell.zOld, cell.getZ());
        // The finally clears the flag even if rendering throws; otherwise every held entity would
        // also be drawn by its own pass.
        drawingHeld = true;
        try {
            dispatcher.render(held, x, y, z, Mth.lerp(partialTick, held.yRotO, held.getYRot()), partialTick, pose,
                    buffers, dispatcher.getPackedLightCoords(held, partialTick));
        } finally {
            drawingHeld = false;
        }
    }

    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (drawingHeld) {
            return;
        }
        // Any entity riding a cell loses its normal pass, so it appears only through drawHeld.
        if (event.getEntity().getVehicle() instanceof PhagocyteEntity) {
            event.setCanceled(true);
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        ticks++;
        filmO = film;
        boolean inside = mc.player != null && mc.player.getVehicle() instanceof PhagocyteEntity;
        // Rises 0.14 per tick, so it reaches 1 from 0 in 8 ticks, and falls 0.05 per tick, taking
        // 20 ticks.
        film = Mth.approach(film, inside ? 1.0F : 0.0F, inside ? 0.14F : 0.05F);
    }

    public static void onRenderGuiLayer(RenderGuiLayerEvent.Post event) {
        // Drawing only after the camera overlays layer keeps the film to one pass per frame.
        if (!event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float alpha = Mth.lerp(pt, filmO, film);
        if (alpha <= 0.005F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) {
            // Third person: a much fainter film.
            alpha *= 0.35F;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // The film slowly swells and shrinks around the screen centre.
        float seconds = (ticks + pt) / 20.0F;
        // Scale swings between 0.965 and 1.035, one cycle about every 2.4 seconds.
        float breathe = 1.0F + 0.035F * Mth.sin(seconds * 2.6F);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        g.pose().pushPose();
        // Translate, scale and translate back, so the scaling is about the screen centre, not the
        // corner.
        g.pose().translate(w * 0.5F, h * 0.5F, 0.0F);
        g.pose().scale(breathe, breathe, 1.0F);
        g.pose().translate(-w * 0.5F, -h * 0.5F, 0.0F);
        // Opacity flickers between 0.8 and 1.0 of the film value; a film of 0.5 in first person
        // gives 0.4 to 0.5.
        g.setColor(1.0F, 1.0F, 1.0F, alpha * (0.9F + 0.1F * Mth.sin(seconds * 4.1F)));
        g.blit(FILM, 0, 0, w, h, 0.0F, 0.0F, FILM_W, FILM_H, FILM_W, FILM_H);
        g.pose().popPose();
        // Colour is reset so later GUI drawing isn't tinted by the film's alpha.
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}
