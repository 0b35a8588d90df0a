/*
 * Draws seven keys on the block, each as two boxes that sink by a press depth, plus a glow quad
 * while the keys are playing. Each frame, the entity from OldestClient.near() supplies keysMask():
 * bit pipe turns on note-following play and bit 6+pipe turns on demo play. Both are cleared when
 * OldestClient.silent reports that entity. pressed() gives each key's depth, following
 * ChantClient.note for the pipe when it returns a note and otherwise a repeatable two-voice
 * pattern driven by game time. All geometry is drawn inside one pushed pose turned to FACING.
 */
package com.pelnovex.binding.oldone.oldest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.oldest.OldestEntity;
import com.pelnovex.binding.oldone.oldest.PipeKeysBlock;
import com.pelnovex.binding.oldone.oldest.PipeKeysBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * パイプの前の鍵盤。7つの鍵を、演奏中だけ上から押し込む。
 *
 * 押す瞬間は {@link ChantClient#note} の音があればそれに合わせる。
 * 合図が無いときは 架空の旋律 で動かす。
 */
public class PipeKeysRenderer implements BlockEntityRenderer<PipeKeysBlockEntity> {

    private static final ResourceLocation KEYS =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/block/pipe_keys_keys.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/oldest/core.png");

    /**
     * Used both as the number of keys drawn and as the modulus that picks a key in the demo
     * pattern.
     */
    private static final int KEY_COUNT = 7;
    // 半音(0..11) → 鍵の番号
    private static final int[] DEGREE = {6, 6, 0, 1, 1, 2, 2, 3, 3, 4, 5, 5};

    /**
     * The context is ignored; the renderer keeps no state of its own.
     */
    public PipeKeysRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(PipeKeysBlockEntity be, float partialTick, PoseStack stack,
                       MultiBufferSource buffers, int light, int overlay) {
        // Game time comes from the level, so nothing can be drawn without one.
        if (be.getLevel() == null) return;

        // A negative index tests no mask bits, so the keys stay still and the glow is not drawn.
        int pipe = be.index();
        OldestEntity o = OldestClient.near();
        // 近くに居ないときは 鍵盤を押さない
        int state = (o != null && pipe >= 0 && !o.isRemoved()) ? o.keysMask() : 0;
        // Example: for pipe 2, bit 2 of the mask turns on note play and bit 8 turns on demo play.
        boolean chantNow = pipe >= 0 && (state >> pipe & 1) != 0;
        boolean demoNow  = pipe >= 0 && (state >> (6 + pipe) & 1) != 0;
        // 聞いていないモノには 弾いてみせない
        if (o != null && OldestClient.silent(o)) {
            chantNow = false;
            demoNow  = false;
        }

        // The partial tick gives a fractional time, so key motion is smooth between ticks.
        double t = be.getLevel().getGameTime() + partialTick;

        Direction facing = be.getBlockState().hasProperty(PipeKeysBlock.FACING)
                ? be.getBlockState().getValue(PipeKeysBlock.FACING) : Direction.NORTH;

        stack.pushPose();
        stack.translate(0.5, 0.0, 0.5);
        // Rotates about the block centre; NORTH has toYRot() 180, so it draws with no rotation.
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        stack.translate(-0.5, 0.0, -0.5);

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(KEYS));
        PoseStack.Pose pose = stack.last();

        for (int k = 0; k < KEY_COUNT; k++) {
            // Depth runs from 0 (raised) to 1 (fully pressed), and is 0 for every key when neither
            // mode is on.
            float depth = (chantNow || demoNow) ? pressed(k, pipe, t, demoNow) : 0.0F;

            // u0 and u1 are x positions in the block, not texture coordinates: key 0 spans 1.3 to
            // 2.85px and key 6 spans 13.3 to 14.85px.
            float u0 = (1.3F + 2.0F * k) / 16.0F;
            float u1 = u0 + 1.55F / 16.0F;  // 幅1.55pxの鍵
            // v0 and v1 are z extents (2 to 13px).
            float v0 = 2.0F  / 16.0F;
            float v1 = 13.0F / 16.0F;
            float y0 = 14.0F / 16.0F;
            float y1 = y0 + 1.4F / 16.0F;           // 高さ1.4px

            // The back strip (0.5px deep) sinks by the full dip and the rest of the key by half,
            // so a pressed key tilts toward the front.
            float dip = 1.1F / 16.0F * depth;        // 押すと1pxほど沈む
            // 上と奥
            box(vc, pose, u0, y0 - dip, v0, u1, y1 - dip, v0 + 0.5F / 16.0F, k, light);
            // 手前は 半分だけ沈む
            box(vc, pose, u0, y0 - dip * 0.5F, v0 + 0.5F / 16.0F, u1, y1 - dip * 0.5F, v1, k, light);
        }

        if (chantNow || demoNow) {
            VertexConsumer glow = buffers.getBuffer(Glow.type(GLOW));
            PoseStack.Pose gp = stack.last();
            // Demo play peaks at 0.45 and note play at 0.14, each pulsing between 0.6 and 1.0 of
            // that value; the pipe index shifts the pulse phase.
            float bright = (demoNow ? 0.45F : 0.14F) * (0.8F + 0.2F * Mth.sin((float) t * 0.2F + pipe));
            boolean bind = Glow.pack();
            // 15.8px sits just above the key tops, which reach 15.4px.
            float gy = 15.8F / 16.0F;
            Glow.vertex(glow, gp, 0.0F, gy, 0.0F, 1.0F, 0.9F, 0.7F, bright, 0.0F, 0.0F, bind);
            Glow.vertex(glow, gp, 0.0F, gy, 1.0F, 1.0F, 0.9F, 0.7F, bright, 0.0F, 1.0F, bind);
            Glow.vertex(glow, gp, 1.0F, gy, 1.0F, 1.0F, 0.9F, 0.7F, bright, 1.0F, 1.0F, bind);
            Glow.vertex(glow, gp, 1.0F, gy, 0.0F, 1.0F, 0.9F, 0.7F, bright, 1.0F, 0.0F, bind);
        }

        // Balances the pushPose above, so the caller's stack is unchanged.
        stack.popPose();
    }

    // 0で戻っている 0..1
    static float pressed(int k, int pipe, double t, boolean demo) {
        // 鳴っている音があるときは、その音で押す
        int[] e = (pipe >= 0 && pipe < 6) ? ChantClient.note(pipe) : null;
        // floorMod maps any semitone into 0..11, so -1 becomes 11 and selects key 5. A negative
        // e[1] means there is no second note.
        if (e != null) {
            boolean mine = DEGREE[Math.floorMod(e[0], 12)] == k
                    || (e[1] >= 0 && DEGREE[Math.floorMod(e[1], 12)] == k);
            if (!mine) return 0.0F;
            // 押し込みと戻りは速く、保持はその間ほぼ動かさない
            float attack = e[2] / 1.5F;
            float hold = (e[3] - e[2]) / 1.5F;
            return Mth.clamp(attack + 0.2F, 0.0F, 1.0F)
                    * Mth.clamp(hold, 0.0F, 1.0F);
        }
        // 架空の旋律の速度
        double speed = demo ? 0.16 : 0.11;
        // Demo speed 0.16 is about 6.25 ticks per beat; the other speed is about 9.1. The pipe*1.7
        // offset keeps pipes out of step.
        double x = t * speed + pipe * 1.7;
        float best = 0.0F;
        // その瞬間に複数の鍵盤を押さえ得る
        for (int voice = 0; voice < 2; voice++) {
            // The second voice runs half a beat ahead, so two keys can be down at once.
            double phase = x + voice * 0.5;
            double beat = Math.floor(phase);
            double frac = phase - beat;
            // 不規則だが 再現でき 各拍は独立に在る
            long seed = (long) (beat * 3.0 + pipe * 5 + voice * 2 + (long) (Math.sin(beat * 1.3 + pipe) * 2.0));
            // Example for pipe 0, voice 0: beat 0 gives seed 0 and key 0, while beat 1 gives 3 +
            // (long)(2·sin 1.3) = 4 and key 4. floorMod keeps the key in 0..6.
            int key = Math.floorMod(seed, KEY_COUNT);
            if (key != k) continue;
            // カクッと押して少し止まり、パタンと戻る
            float v = frac < 0.15 ? (float) (frac / 0.15)
                    : frac < 0.8 ? 1.0F
                    : (float) (1.0F - (frac - 0.8) / 0.2);
            // Taking the maximum stops two voices on the same key from adding their depths.
            best = Math.max(best, v);
        }
        // Returns 0 when neither voice chose key k this beat.
        return best;
    }

    // 鍵ごとに テクスチャの4列のどれかを写す直方体
    private static void box(VertexConsumer vc, PoseStack.Pose pose,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            int u, int light) {
        Matrix4f m = pose.pose();
        // Keys reuse the four texture columns: key 5 uses column 1 (u 0.25 to 0.5), the same
        // column as key 1.
        float ua = (u % 4) / 4.0F;
        float ub = ua + 0.25F;
        // Each row holds four corners followed by the face normal.
        float[][] quads = {
                // 上
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0},
                // 下
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0},
                // 奥
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1},
                // 手前
                {x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1},
                // 左
                {x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0},
                // 右
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0},
        };
        for (int f = 0; f < quads.length; f++) {
            float[] q = quads[f];
            // The top face samples the upper half of the texture and every other face the lower
            // half.
            float va = f == 0 ? 0.0F : 0.5F;
            float vb = f == 0 ? 0.5F : 1.0F;
            // Fixed shading is baked into the vertex colour: 1.0 for the top, 0.5 for the bottom
            // and 0.78 for the sides.
            float shade = f == 0 ? 1.0F : f == 1 ? 0.5F : 0.78F;
            vertex(vc, pose, m, q[0], q[1], q[2], ua, va, shade, light, q[12], q[13], q[14]);
            vertex(vc, pose, m, q[3], q[4], q[5], ua, vb, shade, light, q[12], q[13], q[14]);
            vertex(vc, pose, m, q[6], q[7], q[8], ub, vb, shade, light, q[12], q[13], q[14]);
            vertex(vc, pose, m, q[9], q[10], q[11], ub, va, shade, light, q[12], q[13], q[14]);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Matrix4f m,
                               float x, float y, float z, float u, float v,
                               float shade, int light, float nx, float ny, float nz) {
        // Positions go through the given matrix; the normal is transformed by the pose.
        vc.addVertex(m, x, y, z)
                .setColor(shade, shade, shade, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
