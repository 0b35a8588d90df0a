package com.pelnovex.binding.summon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.summon.RitualCircle;
import com.pelnovex.binding.summon.VoidObeliskBlock;
import com.pelnovex.binding.summon.VoidObeliskBlockEntity;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the obelisk's eye on its facing side while the ritual circle is active. The texture is a strip of six
 * cells: 0-2 are the eye and its iris layers, 3-5 the lid open, half shut and shut.
 */
public class VoidObeliskRenderer implements BlockEntityRenderer<VoidObeliskBlockEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/void_obelisk_eye.png");
    /** Cells across the texture strip. */
    private static final int CELLS = 6;
    /** Half the quad's size, in blocks. */
    private static final float HALF = 0.25f;
    /** Height of the eye's centre within the block. */
    private static final double EYE_Y = 0.3125;
    /** Distance from the block centre to the face the eye sits on. */
    private static final double FACE = 0.28125;
    /** How far the iris slides sideways. */
    private static final float REACH = 0.08125f;
    /** How far the iris slides vertically. */
    private static final float REACH_Y = 0.021875f;

    public VoidObeliskRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(VoidObeliskBlockEntity obelisk, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        BlockState state = obelisk.getBlockState();
        // The state may lack ACTIVE, and getValue would throw on a missing property, so that case
        // is checked first.
        if (!state.hasProperty(RitualCircle.ACTIVE) || !state.getValue(RitualCircle.ACTIVE)) {
            return;
        }
        Level level = obelisk.getLevel();
        BlockPos pos = obelisk.getBlockPos();
        Direction facing = state.getValue(VoidObeliskBlock.FACING);
        Vec3 n = new Vec3(facing.getStepX(), 0, facing.getStepZ());
        Vec3 up = new Vec3(0, 1, 0);
        // For a north facing, n is (0, 0, -1) and right comes out (-1, 0, 0), the viewer's right
        // when looking at that face.
        Vec3 right = up.cross(n);
        // The extra 0.003 lifts the eye just off the face so it does not z-fight with the block
        // surface.
        Vec3 centre = new Vec3(0.5, EYE_Y, 0.5).add(n.scale(FACE + 0.003));

        // Only draw while the camera is in front of the face.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 toCamera = camera.subtract(Vec3.atLowerCornerOf(pos).add(centre));
        // The render type draws both sides, so this test is what hides the eye when the camera is
        // level with or behind the face.
        if (toCamera.dot(n) <= 0) {
            return;
        }

        // Wrapping at 2^20 keeps the float small enough to still resolve partialTick; a null level
        // freezes the blink at time 0.
        float time = level == null ? 0f : level.getGameTime() % (1 << 20) + partialTick;
        int lids = blink(pos, time);

        // Aim the iris by the camera's direction, clamped to the eye's range.
        double len = Math.max(0.5, toCamera.length());
        float toX = (float) Mth.clamp(toCamera.dot(right) / len * 1.6, -1, 1);
        float toY = (float) Mth.clamp(toCamera.y / len * 1.6, -1, 1);

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        // 0xF000F0 is full brightness, so the eye and iris glow in the dark; only the lid takes
        // the world light.
        quad(vc, pose, centre, right, up, 0, n, 0xF000F0);
        if (lids < 2) {
            // The iris shows unless the lid is shut.
            Vec3 iris = centre.add(right.scale(toX * REACH)).add(up.scale(toY * REACH_Y))
                    .add(n.scale(0.002));
            quad(vc, pose, iris, right, up, 1, n, 0xF000F0);
            // The top layer slides 20% further than the iris beneath it, giving a little depth.
            quad(vc, pose, iris.add(right.scale(toX * REACH * 0.2)).add(n.scale(0.002)), right, up, 2, n, 0xF000F0);
        }
        // The lid goes on top, slightly in front, lit by the world.
        quad(vc, pose, centre.add(n.scale(0.007)), right, up, lids == 0 ? 3 : lids == 1 ? 4 : 5, n,
                light);
    }

    /** Lid state for this obelisk's blink cycle, staggered by the position hash: 0 open, 1 half shut, 2 shut. */
    private static int blink(BlockPos pos, float time) {
        // Multiplying by an odd constant spreads nearby positions apart, so neighbouring obelisks
        // blink out of step.
        long h = pos.asLong() * -7046029254386353131L;
        // The period is 160 to 287 ticks.
        int period = 160 + (int) ((h >>> 40) & 0x7F);
        // The phase offset is 0 to 1023 ticks.
        float offset = (float) ((h >>> 20) & 0x3FF);
        float t = (time + offset) % period;
        // The blink takes the first 10 ticks of each period: half shut for 0-3, shut for 3-7, half
        // shut for 7-10, then open.
        if (t < 3 || t >= 7 && t < 10) {
            return 1; // half shut while closing and opening
        }
        if (t < 7) {
            return 2;
        }
        return 0;
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 c, Vec3 right, Vec3 up, int cell,
            Vec3 n, int light) {
        // Cell 3, for example, spans u from 0.5 to 0.667.
        float u0 = (float) cell / CELLS;
        float u1 = (float) (cell + 1) / CELLS;
        // Corners run bottom-left, bottom-right, top-right, top-left; v is 1 at the bottom so the
        // cell stands upright.
        vertex(vc, pose, c.add(right.scale(-HALF)).add(up.scale(-HALF)), u0, 1, n, light);
        vertex(vc, pose, c.add(right.scale(HALF)).add(up.scale(-HALF)), u1, 1, n, light);
        vertex(vc, pose, c.add(right.scale(HALF)).add(up.scale(HALF)), u1, 0, n, light);
        vertex(vc, pose, c.add(right.scale(-HALF)).add(up.scale(HALF)), u0, 0, n, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, Vec3 n, int light) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
