package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.block.WatchingEyeBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the watching-eye block: on every exposed face that points toward the camera, an
 * iris and pupil that glance toward the viewer, and an eyelid that blinks now and then.
 * Each face works in its own tangent plane.
 */
public class WatchingEyeRenderer implements BlockEntityRenderer<WatchingEyeBlockEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/watching_eye_iris.png");

    private static final float IRIS = 0.19F;   // half-size of the iris quad
    private static final float PUPIL = 0.12F;  // half-size of the pupil quad
    private static final float REACH = 0.17F;  // how far the pupil may wander, horizontally
    private static final float REACH_Y = 0.05F; // and vertically

    public WatchingEyeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WatchingEyeBlockEntity eye, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = eye.getLevel();
        if (level == null) return;
        BlockPos pos = eye.getBlockPos();
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();

        // The texture holds four quarter-width columns: iris, pupil, half-closed lid, shut lid.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        // Wrapping to 2^20 before the float add keeps the partial tick precise to 1/16, given
        // float's 24-bit mantissa. Phase jumps once per wrap.
        int lids = blink(pos, level.getGameTime() % (1 << 20) + partialTick);

        for (Direction dir : Direction.values()) {
            // Skip faces covered by a solid neighbour.
            if (level.getBlockState(pos.relative(dir)).isSolidRender(level, pos.relative(dir))) continue;
            Vec3 n = new Vec3(dir.getStepX(), dir.getStepY(), dir.getStepZ());
            Vec3 faceCenter = new Vec3(0.5, 0.5, 0.5).add(n.scale(0.5));
            Vec3 toCamera = camera.subtract(Vec3.atLowerCornerOf(pos).add(faceCenter));
            double facing = toCamera.dot(n);
            // Faces seen edge-on or from behind are skipped.
            if (facing <= 0) continue;
            // The face's own tangent plane.
            Vec3 up = dir.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0);
            // For the north face, n = (0,0,-1) and up = (0,1,0) give right = (-1,0,0).
            Vec3 right = up.cross(n);

            if (lids < 2) {
                // Offset toward the camera, clamped so the iris stays inside the eye.
                double len = toCamera.length();
                // The view-direction component is scaled by 1.6, so the offset hits its limit once
                // the camera is about 39 degrees off the normal.
                float ox = (float) Mth.clamp(toCamera.dot(right) / len * REACH * 1.6, -REACH, REACH);
                float oy = (float) Mth.clamp(toCamera.dot(up) / len * REACH_Y * 1.6, -REACH_Y, REACH_Y);
                Vec3 center = faceCenter.add(right.scale(ox)).add(up.scale(oy));
                // Iris, pupil and lid sit 0.004, 0.008 and 0.012 off the face so they stack
                // without overlapping.
                quad(vc, pose, center.add(n.scale(0.004)), right, up, IRIS, IRIS, 0.0F, 0.25F, n);
                // The pupil moves a quarter further than the iris.
                quad(vc, pose, center.add(right.scale(ox * 0.25)).add(up.scale(oy * 0.25))
                        .add(n.scale(0.008)), right, up, PUPIL, PUPIL, 0.25F, 0.5F, n);
            }
            // A shut lid covers the whole face.
            if (lids > 0) {
                float u0 = lids == 1 ? 0.5F : 0.75F;
                quad(vc, pose, faceCenter.add(n.scale(0.012)), right, up, 0.5F, 0.5F, u0, u0 + 0.25F, n);
            }
        }
    }

    /**
     * Lid state (0=open, 1=half closed, 2=shut), open most of the time. Derived from the
     * block position and the game time, so each eye keeps its own rhythm without stored state.
     */
    private static int blink(BlockPos pos, float time) {
        // Mixing the packed position gives neighbours different rhythms: a period of 70 to 197
        // ticks and an offset of 0 to 1023.
        long seed = pos.asLong() * 0x9E3779B97F4A7C15L;
        int period = 70 + (int) ((seed >>> 40) & 127);
        float phase = (time + ((seed >>> 20) & 1023)) % period;
        // Half-closed for ticks 0–2, shut for 2–5, half-closed for 5–7, then open. A period of 100
        // is shut 3 ticks in 100.
        if (phase < 2.0F || (phase >= 5.0F && phase < 7.0F)) return 1; // closing, and opening
        if (phase < 5.0F) return 2;
        return 0;
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 c, Vec3 right, Vec3 up,
                             float hw, float hh, float u0, float u1, Vec3 n) {
        // right × up = n, so this order runs counter-clockwise seen from outside the face. v is 1
        // at the bottom.
        vertex(vc, pose, c.add(right.scale(-hw)).add(up.scale(-hh)), u0, 1.0F, n);
        vertex(vc, pose, c.add(right.scale(hw)).add(up.scale(-hh)), u1, 1.0F, n);
        vertex(vc, pose, c.add(right.scale(hw)).add(up.scale(hh)), u1, 0.0F, n);
        vertex(vc, pose, c.add(right.scale(-hw)).add(up.scale(hh)), u0, 0.0F, n);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
