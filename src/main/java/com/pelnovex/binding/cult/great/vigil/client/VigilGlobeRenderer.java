/*
 * Draws a globe entity and its floor ring. render spins the globe at a steady rate, or turns it
 * toward its mark's eyes when it has one. It then draws the model with a red flinch overlay and a
 * full-bright glow pass, and calls drawRing when ringShown. shouldRender widens culling so a ring
 * that is on screen keeps the renderer running while the globe is off screen. The ring is built
 * from the globe's position outward, because the pose stack sits at the entity.
 */
package com.pelnovex.binding.cult.great.vigil.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.cult.great.vigil.VigilGlobe;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A Vigil globe - turns to face its mark, flinches when hit, swells and
 * brightens when poised, and draws its impact ring on the floor.
 */
public class VigilGlobeRenderer extends EntityRenderer<VigilGlobe> {

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/vigil_globe.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/vigil_globe_glow.png");
    private static final ResourceLocation RING =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/fall_ring.png");

    private final ModelPart model;

    public VigilGlobeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = context.bakeLayer(VigilModel.GLOBE_LAYER);
        this.shadowRadius = 0.25f;
    }

    @Override
    public ResourceLocation getTextureLocation(VigilGlobe globe) {
        return SKIN;
    }

    @Override
    public boolean shouldRender(VigilGlobe globe, Frustum frustum, double x, double y, double z) {
        // If the globe itself is visible, there is no need to test the ring.
        if (super.shouldRender(globe, frustum, x, y, z)) {
            return true;
        }
        // the ring can be on screen while the globe itself is not
        if (!globe.ringShown()) {
            return false;
        }
        var r = globe.ring();
        // The widest ring reaches 2.076 from its centre (1.8 × 1.12 + 0.06), so a box inflated by
        // 2.3 sideways covers it.
        return frustum.isVisible(new AABB(r, r).inflate(2.3, 0.5, 2.3));
    }

    @Override
    public void render(VigilGlobe globe, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float t = globe.tickCount + partialTick;
        pose.pushPose();

        Entity mark = globe.mark();
        // With no mark, the globe spins 4 degrees per tick.
        float turn = t * 4f;
        float pitch = 0f;
        if (mark != null) {
            // face the mark's eyes instead of spinning
            Vec3 eye = globe.getPosition(partialTick).add(0, 0.35, 0);
            Vec3 d = mark.getEyePosition(partialTick).subtract(eye);
            // For a mark straight along +z, atan2 gives 0, so turn is 180.
            turn = (float) (Mth.atan2(d.x, d.z) * Mth.RAD_TO_DEG) + 180f;
            // The pitch is taken from height over horizontal distance, so a mark level with the
            // eye gives 0.
            pitch = (float) (Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        }

        // The globe pivots at 0.35 up, the same height used as its eye above.
        pose.translate(0f, 0.35f, 0f);
        pose.mulPose(Axis.YP.rotationDegrees(turn));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        // swells and throbs while poised
        float s = globe.poised() ? 1.08f + 0.05f * Mth.sin(t * 2.5f) : 1.0f;
        // While poised, s swings between 1.03 and 1.13.
        pose.scale(-s, -s, s);
        pose.translate(0f, -1.151f, 0f);

        // tinted red while flinching
        int overlay = OverlayTexture.pack(OverlayTexture.u(globe.flinch() > 0 ? 0.6f : 0f),
                OverlayTexture.v(globe.flinch() > 0));
        model.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN)),
                light, overlay);

        // full glow when poised, brighter in state 6, dim otherwise
        float shine = globe.poised() ? 1f : (globe.state() == 6 ? 0.85f : 0.55f);
        float shown = Glow.pack() ? Glow.forPack(shine) : shine;
        int c = (int) (Mth.clamp(shown, 0f, 1f) * 255f);
        model.render(pose, buffers.getBuffer(RenderType.eyes(GLOW)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                FastColor.ARGB32.color(255, c, c, c));
        pose.popPose();

        if (globe.ringShown()) {
            drawRing(globe, t, partialTick, pose, buffers);
        }
        super.render(globe, yaw, partialTick, pose, buffers, light);
    }

    /**
     * The impact ring on the floor. Unlocked it is wide, dim and drifts
     * slowly; locked it tightens, brightens, spins faster and gets a faint
     * filled disc inside.
     */
    private void drawRing(VigilGlobe globe, float t, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        // The ring position is made relative to the interpolated globe position, because the pose
        // origin is the entity.
        Vec3 r = globe.ring().subtract(globe.getPosition(partialTick));
        boolean locked = globe.ringLocked();
        // The ring centre radius is 1.71 when locked and 2.016 when unlocked.
        float radius = 1.8f * (locked ? 0.95f : 1.12f);
        // locked pulses brighter and faster
        float k = locked
                ? 0.85f + 0.15f * Mth.sin(t * 0.8f)
                : 0.5f + 0.1f * Mth.sin(t * 0.4f);
        boolean pack = Glow.pack();
        VertexConsumer vc = buffers.getBuffer(Glow.type(RING));
        PoseStack.Pose p = pose.last();
        // The ring is raised 0.06 above the ring point so it sits over the floor.
        float y = (float) r.y + 0.06f;
        // The ring spins 0.08 radians per tick when locked and 0.03 when unlocked.
        float spin = t * (locked ? 0.08f : 0.03f);
        int n = 40;
        // The band runs from 1.43 to 1.77 when locked and from 1.816 to 2.076 when unlocked.
        float inner = radius - (locked ? 0.28f : 0.2f);
        float outer = radius + 0.06f;
        for (int i = 0; i < n; i++) {
            float a0 = spin + i * 2f * (float) Math.PI / n;
            float a1 = spin + (i + 1) * 2f * (float) Math.PI / n;
            // u runs from 0 to 4 around the circle, so the texture spans the ring four times.
            float u0 = (float) i / n * 4f;
            float u1 = (float) (i + 1) / n * 4f;
            // Each quad goes inner edge (v 1) to outer edge (v 0), with segment i running from a0
            // to a1.
            vertex(vc, p, r.x + Mth.cos(a0) * inner, y, r.z + Mth.sin(a0) * inner, k, u0, 1f, pack);
            vertex(vc, p, r.x + Mth.cos(a1) * inner, y, r.z + Mth.sin(a1) * inner, k, u1, 1f, pack);
            vertex(vc, p, r.x + Mth.cos(a1) * outer, y, r.z + Mth.sin(a1) * outer, k, u1, 0f, pack);
            vertex(vc, p, r.x + Mth.cos(a0) * outer, y, r.z + Mth.sin(a0) * outer, k, u0, 0f, pack);
        }
        // when locked, a faint filled disc inside the ring, drawn as
        // degenerate quads fanning out from the centre
        if (locked) {
            // The disc is at most 0.18 as bright as the ring and follows its pulse.
            float f = 0.18f * k;
            for (int i = 0; i < n; i++) {
                float a0 = i * 2f * (float) Math.PI / n;
                float a1 = (i + 1) * 2f * (float) Math.PI / n;
                // The centre vertex is repeated so each quad collapses into a triangle.
                vertex(vc, p, r.x, y - 0.01f, r.z, f, 0.5f, 0.5f, pack);
                vertex(vc, p, r.x, y - 0.01f, r.z, f, 0.5f, 0.5f, pack);
                vertex(vc, p, r.x + Mth.cos(a1) * inner, y - 0.01f, r.z + Mth.sin(a1) * inner, f, 0.5f, 0.9f, pack);
                vertex(vc, p, r.x + Mth.cos(a0) * inner, y - 0.01f, r.z + Mth.sin(a0) * inner, f, 0.5f, 0.9f, pack);
            }
        }
    }

    /**
     * The colour is a fixed violet scaled by the brightness k, with alpha always 1.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose p, double x, float y, double z,
                               float k, float u, float v, boolean pack) {
        Glow.vertex(vc, p, (float) x, y, (float) z,
                0.62f * k, 0.40f * k, 0.95f * k, 1f, u, v, pack);
    }
}
