/*
 * Draws a lumpy husk around each player rendered in the womb dimension once that player's
 * client-held absorbed tally is above 4. The husk's height grows with the tally, and its width
 * pulses with the player's tick count.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.mother.WombRealm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/** A husk drawn over players in the womb, growing with their absorbed tally. */
public final class CreepLayer {
    private CreepLayer() {}

    /**
     * One mesh is shared by every call and cleared before each rebuild, so it holds only the
     * player being drawn.
     */
    private static final MotherMesh.Quads HUSK = new MotherMesh.Quads();

    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != WombRealm.WOMB) return;
        if (player.isPassenger()) return; // no husk on riders
        int a = MotherClient.absorbed(player.getId());
        if (a <= 4) return;

        // Height grows with absorption; the husk swells slowly over time.
        float f = Mth.clamp(a / 120f, 0f, 1f);
        // A tally of 60 gives f=0.5 and a height of 0.625. From 120 upward the height stays at its
        // maximum of 1.1.
        double height = 0.15 + 0.95 * f;
        // The partial tick keeps the pulse smooth between ticks.
        double t = player.tickCount + event.getPartialTick();
        HUSK.clear();
        double swell = 1 + 0.04 * Math.sin(t * 0.2);
        MotherMesh.lumpy(HUSK, 0, 0, 0, 0, 1, 0, 0, 0, 1,
                0.42 * swell, height, 0.4 * swell, 8, 12,
                (th, ph) -> 1 + 0.12 * Math.sin(3 * ph + t * 0.05) * Math.sin(2 * th)
                        + 0.08 * Math.sin(5 * th + 2 * ph),
                2.0, 1.5, 1f, 1f, 1f, 1f, null);

        PoseStack stack = event.getPoseStack();
        // Uses the husk texture of the cocoon renderer and the player's own packed light.
        MotherRenderer.solid(HUSK,
                event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(WombCocoonRenderer.HUSK)),
                stack.last(), event.getPackedLight());
    }
}
