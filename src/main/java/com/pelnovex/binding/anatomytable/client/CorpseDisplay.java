package com.pelnovex.binding.anatomytable.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/**
 * How a corpse lies on the anatomy table, shared by the table's renderer and its screen. An
 * upright body (taller than it is wide, a zombie or a villager) is laid on its back, head away
 * from the viewer; a body that already walks on all fours lies as it stands. The sizes are in
 * blocks, in the laid-out frame: length along the table, width across it, depth straight up.
 */
public final class CorpseDisplay {

    private CorpseDisplay() {
    }

    /** Whether the body stands upright and is laid down on its back. */
    private static boolean upright(Entity body) {
        return body.getBbHeight() > body.getBbWidth();
    }

    /** How far the laid-out body reaches along the table. */
    public static float length(Entity body) {
        return Math.max(0.1f, upright(body) ? body.getBbHeight() : body.getBbWidth());
    }

    /** How wide the laid-out body is across the table. */
    public static float width(Entity body) {
        return Math.max(0.1f, body.getBbWidth());
    }

    /** How high the laid-out body rises off the table. */
    public static float depth(Entity body) {
        return Math.max(0.05f, upright(body) ? body.getBbWidth() : body.getBbHeight());
    }

    /**
     * Turns the pose so the body drawn next lies centred on the origin with its underside on
     * y = 0: an upright body is tipped onto its back and pulled back by half its height.
     */
    public static void layOut(PoseStack pose, Entity body) {
        if (upright(body)) {
            // Tipped back 90° about x, the feet point toward +z; half the width lifts the back
            // onto the table and half the height centres it along z.
            pose.translate(0f, body.getBbWidth() * 0.5f, body.getBbHeight() * 0.5f);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
        }
    }

    /** Draws the body where the pose stands, at rest, with the given light. */
    public static void draw(Entity body, PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft.getInstance().getEntityRenderDispatcher()
                .render(body, 0.0, 0.0, 0.0, 0f, 1f, pose, buffers, light);
    }
}
