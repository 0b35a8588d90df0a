/*
 * Renders a wound entity as a flesh rift built by a FleshRiftShape, posed in the wound's facing
 * and scaled by its openness and a 40-tick beat. render first updates the shape with an age from
 * the wound's state, a seed from the uuid hash, the camera position in the rift's local frame and
 * the time; only after that do the draw calls run. Solid, translucent, glow and glimmer passes
 * follow, each through a sink that writes vertices into a render type. Last comes a rising haze of
 * three quads whose strength follows the shape's scale.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.mother.MotherEntity;
import com.pelnovex.binding.oldone.mother.WombWoundEntity;
import com.pelnovex.binding.viscera.heart.client.FleshRiftShape;
import com.pelnovex.binding.viscera.heart.client.MeshSink;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the womb wound as a flesh rift: the shared {@link FleshRiftShape}
 * seeded by the wound's uuid, scaled by its openness and a slow beat, with a
 * rising heat haze in front of it.
 */
public class WombRiftRenderer extends EntityRenderer<WombWoundEntity> {
    /**
     * All three textures resolve under textures/entity/ in the binding namespace.
     */
    private static final ResourceLocation TEXTURE = texture("flesh_rift");
    private static final ResourceLocation GLOW = texture("flesh_rift_glow");
    private static final ResourceLocation GLIMMER = texture("flesh_rift_glimmer");
    /** Shape age the rift reaches while it is opening. */
    private static final float SHAPE_OPENING = 30.0f;
    /** Shape age of a fully open rift; closing counts on from here. */
    private static final float OPEN_FOR = 100_000.0f;
    private static final float WIDER = 0.5f;

    /**
     * One shape per renderer, shared by every wound it draws; it must be updated before each set
     * of draw calls.
     */
    private final FleshRiftShape shape = new FleshRiftShape();
    /**
     * Reused between frames; render clears it before heat refills it.
     */
    private final MotherMesh.Quads haze = new MotherMesh.Quads();

    public WombRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0f;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/" + name + ".png");
    }

    /** The mother's beat envelope repeated every 40 ticks. */
    static double beat(double t) {
        // Input runs from 0 up to 2 across each 40 ticks, e.g. t 50 gives 10 / 20 = 0.5.
        return MotherEntity.envelope((float) (t % 40) / 20f);
    }

    /**
     * State 0 grows to SHAPE_OPENING over 60 ticks (stateAge 30 gives 15), state 3 counts on from
     * OPEN_FOR, and any other state holds OPEN_FOR.
     */
    static float shapeAge(byte state, float stateAge) {
        return switch (state) {
            case 0 ->
                    SHAPE_OPENING * Math.min(1f, stateAge / 60f);
            case 3 -> OPEN_FOR + stateAge;
            default -> OPEN_FOR;
        };
    }

    /** Grows with openness beyond 1 and swells slightly with the beat. */
    static float size(float openness, double beat) {
        // Openness up to 1 gives fill 1; openness 1.6 gives 1 + 0.5 * 0.6 / 0.6 = 1.5.
        float fill = 1f + 0.5f * Math.max(0, openness - 1) / 0.6f;
        return fill * (float) (1.0 + 0.025 * beat);
    }

    @Override
    public void render(WombWoundEntity wound, float yaw, float partialTick,
                       PoseStack stack, MultiBufferSource buffers, int light) {
        float t = wound.tickCount + partialTick;
        double beat = beat(t);
        float size = size(wound.openness(partialTick), beat);

        // The camera position in the rift's own rotated and scaled frame.
        Vec3 eye = entityRenderDispatcher.camera.getPosition()
                .subtract(wound.getPosition(partialTick));
        float facing = wound.facing();
        float cos = (float) Math.cos(facing), sin = (float) Math.sin(facing);
        float ex = (float) (eye.x * cos - eye.z * sin) / size;
        float ey = (float) eye.y / size;
        float ez = (float) (eye.x * sin + eye.z * cos) / size;
        // The uuid hash gives each wound its own shape that stays the same from frame to frame.
        shape.update(shapeAge(wound.state(), wound.stateAge(partialTick)), OPEN_FOR,
                wound.getUUID().hashCode(), ex, ey, ez, t);
        // Nothing is drawn while the shape has no scale.
        if (shape.scale() <= 0) return;

        stack.pushPose();
        stack.mulPose(Axis.YP.rotation(facing));
        stack.scale(size, size, size);
        PoseStack.Pose pose = stack.last();

        shape.drawSolid(sink(buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), pose, light));
        shape.drawTranslucent(sink(buffers.getBuffer(RenderType.entityTranslucent(TEXTURE)), pose, light));
        // Glow and glimmer use full-bright packed light rather than the world light.
        shape.drawGlow(sink(buffers.getBuffer(RenderType.eyes(GLOW)), pose, 0xF000F0));
        shape.drawGlimmer(sink(buffers.getBuffer(RenderType.eyes(GLIMMER)), pose, 0xF000F0));
        haze.clear();
        heat(haze, shape.scale(), t);
        // The haze uses the rift's shape scale, so it is skipped while every quad is too faint.
        if (!haze.isEmpty()) MotherRenderer.glow(haze,
                buffers.getBuffer(Glow.type(MotherRenderer.GLOW)), pose, Glow.pack());
        stack.popPose();
        // Called after the pose is popped, so it does not get the rift's rotation and scale.
        super.render(wound, yaw, partialTick, stack, buffers, light);
    }

    /**
     * Three swaying haze quads that rise and fade in turn, no brighter than the
     * rift is open.
     */
    static void heat(MotherMesh.Quads out, float open, double t) {
        for (int i = 0; i < 3; i++) {
            // Each quad loops every 50 ticks, and the three are offset by a third of a loop.
            double rise = (t * 0.02 + i / 3.0) % 1.0;
            // Peaks at 0.10 midway through a rise, scaled down while the shape scale is below 1.
            float a = (float) (0.10 * Math.sin(Math.PI * rise) * Math.min(1f, open));
            if (a < 0.004f) continue;
            // Centres climb from 0.4 to 4.8 while each quad stays 1.6 tall.
            double y = 0.4 + rise * 4.4;
            double w = 1.6 + 0.5 * i, sway = 0.15 * Math.sin(t * 0.07 + i * 2.0);
            double z = 0.35;
            // Sway shifts the bottom edge one way and the top edge the other, skewing the quad;
            // the fade a also scales the values after the uv.
            out.v(-w + sway, y - 0.8, z, 0, 1, a, a * 0.45f, a * 0.25f, 1f, 0, 0, 1);
            out.v(w + sway, y - 0.8, z, 1, 1, a, a * 0.45f, a * 0.25f, 1f, 0, 0, 1);
            out.v(w - sway, y + 0.8, z, 1, 0, a, a * 0.45f, a * 0.25f, 1f, 0, 0, 1);
            out.v(-w - sway, y + 0.8, z, 0, 0, a, a * 0.45f, a * 0.25f, 1f, 0, 0, 1);
        }
    }

    private static MeshSink sink(VertexConsumer vc, PoseStack.Pose pose, int light) {
        // Each vertex is transformed by the pose, and normals by the pose's normal matrix.
        return (x, y, z, u, v, argb, nx, ny, nz) -> vc.addVertex(pose, x, y, z)
                .setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }

    @Override protected int getBlockLightLevel(WombWoundEntity wound, BlockPos pos) {
        // Block light is kept at least 12 so the rift is not dark in unlit places.
        return Math.max(12, super.getBlockLightLevel(wound, pos));
    }

    @Override public ResourceLocation getTextureLocation(WombWoundEntity wound) { return TEXTURE; }
}
