/*
 * Draws the Cantor's arm entity as a tapering tube that rises out of the ground and leans either
 * toward the victim it holds or along its own facing. render turns the arm's emergence, age and
 * direction into a spine through Shape.of, then draws that same spine twice, first with the skin
 * texture at world light and then in the glow render type. Shape.of writes the radii into an array
 * the caller supplies, so render allocates that array before calling it.
 */
package com.pelnovex.binding.cult.great.cantor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.client.TentacleMesh;
import com.pelnovex.binding.cult.great.cantor.CantorArm;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public class CantorArmRenderer extends EntityRenderer<CantorArm> {

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/cantor/cantor_arm.png");
    private static final RenderType LIT = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/cantor/cantor_arm_glow.png"));

    private static final int SEGMENTS = 14;

    public CantorArmRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3f;
    }

    @Override
    public void render(CantorArm arm, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        float emerged = arm.emerged(partial);
        // Below this the spine would sit almost a full arm length under the floor, so the arm
        // draws nothing at all.
        if (emerged <= 0.01F) return;
        float t = arm.tickCount + partial;
        Entity victim = arm.victim();

        boolean grab = victim != null;
        // Both branches give an angle in radians in the XZ plane: yaw 0 gives π/2, the same value
        // atan2 gives for a victim straight along +Z.
        float reach = grab ? (float) Mth.atan2(victim.getZ() - arm.getZ(), victim.getX() - arm.getX())
                : arm.getYRot() * Mth.DEG_TO_RAD + Mth.HALF_PI;
        // Holds one radius per spine point of a 14-segment spine; Shape.of only writes indices
        // that fit, so a longer spine cannot overflow it.
        float[] radii = new float[SEGMENTS + 1];
        List<Vector3f> spine = Shape.of(t, grab, emerged, reach, arm.getId(), radii);

        TentacleMesh.tube(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN)),
                spine, radii, 8, 0xFFFFFFFF, light, OverlayTexture.NO_OVERLAY, 0.0F, 1.0F);
        /* full-bright glow pass over the same tube */
        TentacleMesh.tube(pose.last(), buffers.getBuffer(LIT),
                spine, radii, 8, 0xFF7A7A7A, 0x00F000F0, OverlayTexture.NO_OVERLAY, 0.0F, 1.0F);
        super.render(arm, yaw, partial, pose, buffers, light);
    }

    /** The arm's spine shape and tapering radii. */
    public static final class Shape {

        /**
         * The spine is built from this count while render sizes radii from the outer SEGMENTS;
         * both are 14.
         */
        static final int SEGMENTS = 14;

        private Shape() {
        }

        /**
         * Fills {@code radii} in place, thick at index 0 and tapering along the spine, and returns the spine.
         */
        public static List<Vector3f> of(float age, boolean grab, float emerged, float reach, int id, float[] radii) {
            float length = grab ? 2.1F : 2.5F;
            List<Vector3f> spine = TentacleMesh.spine(
                    SEGMENTS,
                    length,
                    age * (grab ? 2.0F : 4.5F),
                    id * 1.7F,
                    /* a held arm sways less */
                    grab ? 0.08F : 0.20F,
                    grab ? 0.42F : 0.12F,
                    /* toward the victim when holding one, otherwise along the arm's own facing */
                    reach);
            // With emerged 0.5 and the free length 2.5, every point drops by 1.25.
            for (int i = 0; i < spine.size(); i++) {
                float along = i / (float) (spine.size() - 1);
                /* sink the spine below the floor by how far it has not yet emerged */
                spine.get(i).add(0, -(1.0F - emerged) * length, 0);
                // Radius falls linearly from 0.26 at the base to 0.04 at the tip: of 15 points,
                // index 7 has along 0.5 and radius 0.15.
                if (i < radii.length) radii[i] = Mth.lerp(along, 0.26F, 0.04F);
            }
            return spine;
        }
    }

    /**
     * render picks its own render types, so this texture is only what the base renderer is told
     * about.
     */
    @Override
    public ResourceLocation getTextureLocation(CantorArm arm) {
        return SKIN;
    }
}
