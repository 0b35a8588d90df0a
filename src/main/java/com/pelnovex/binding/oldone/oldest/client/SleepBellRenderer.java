/*
 * Draws a bell body made by spinning two radius/height outlines around the vertical axis, with a
 * handle box and a clapper. All of it swings about a pivot after the bell is rung. The swing is a
 * damped sine of the ticks since rungAt(): large and slow when rungTrue(), small and quick
 * otherwise, and zero outside 0 to 200 ticks. The clapper turns back against the bell on its own
 * hinge inside the bell's pose. A lip glow is drawn in that swung pose. An upright light column is
 * drawn after the pose is popped, and the render bounds are stretched to fit it.
 */
package com.pelnovex.binding.oldone.oldest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.oldest.SleepBellBlock;
import com.pelnovex.binding.oldone.oldest.SleepBellBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * 鉢と、それに沿う舌を1本の回転で揺らす。鉢は断面を回転させて作る。
 */
public class SleepBellRenderer implements BlockEntityRenderer<SleepBellBlockEntity> {

    private static final ResourceLocation BRONZE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/block/sleep_bell.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/oldest/core.png");

    /**
     * The outline is spun in 20 slices of 18° each.
     */
    private static final int SEGMENTS = 20;
    // (半径, 高さ) を px で。頂から口縁へ
    private static final float[][] OUTSIDE = {
            { 0.0F,  13.2F}, { 2.5F,  13.2F}, { 3.3F,  12.7F}, { 3.6F, 11.8F},
            { 3.7F,  10.2F}, { 3.95F,  8.4F}, { 4.45F,  6.6F}, { 5.05F, 5.0F},
            { 5.55F,  3.7F}, { 5.75F,  2.9F}, { 5.6F,   2.4F}
    };
    // 口縁から頂へ戻り、内側を閉じる
    private static final float[][] INSIDE = {
            { 5.6F,   2.4F}, { 4.9F,  2.5F}, { 4.4F,  3.9F}, { 3.9F,  5.6F},
            { 3.4F,   8.2F}, { 3.0F, 10.6F}, { 2.4F, 12.0F}, { 0.0F, 12.4F}
    };

    // 揺れの中心の高さ[px]
    private static final float PIVOT = 14.6F;

    /**
     * The context is unused.
     */
    public SleepBellRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(SleepBellBlockEntity be, float partialTick, PoseStack stack,
                       MultiBufferSource buffers, int light, int overlay) {
        // Timing needs the level's game time.
        if (be.getLevel() == null) return;

        // Falls back to NORTH and, for charge, to 4 when the state lacks the property.
        Direction facing = be.getBlockState().hasProperty(SleepBellBlock.FACING)
                ? be.getBlockState().getValue(SleepBellBlock.FACING) : Direction.NORTH;
        // 充填は 0..4
        int charge = be.getBlockState().hasProperty(SleepBellBlock.CHARGE)
                ? be.getBlockState().getValue(SleepBellBlock.CHARGE) : 4;
        double t = be.getLevel().getGameTime() + partialTick;

        // Ticks since the bell was rung; a negative age gives no swing.
        float age = (float) (t - be.rungAt());
        float swing = 0.0F;
        // Example for a true ring at age 6.5: 24·e^(-6.5/46)·sin(π/2) ≈ 20.8°. At age 200 the
        // envelope is about 0.3°, so cutting there is barely visible.
        if (age >= 0.0F && age < 200.0F) {
            // 真に鳴らされたときは 大きく長く、そうでなければ 小さくすぐ止まる
            swing = be.rungTrue()
                    ? 24.0F * (float) Math.exp(-age / 46.0F) * Mth.sin(age * Mth.TWO_PI / 26.0F)
                    :  5.0F * (float) Math.exp(-age /  9.0F) * Mth.sin(age * Mth.TWO_PI /  7.0F);
        }

        stack.pushPose();
        // The outline is centred on the vertical axis, so unlike the keys no translate back is
        // needed after the facing turn.
        stack.translate(0.5, 0.0, 0.5);
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));

        // 鉢と舌を PIVOT の高さを軸に揺らす
        stack.translate(0.0, PIVOT / 16.0F, 0.0);
        // Rotates about the X axis through the pivot height of 14.6px; the translate pair around
        // it makes the pivot the centre.
        stack.mulPose(Axis.XP.rotationDegrees(swing));
        stack.translate(0.0, -PIVOT / 16.0F, 0.0);

        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(BRONZE));
        PoseStack.Pose pose = stack.last();

        // 外側(0..0.62) と 内側(0.62..1)
        lathe(vc, pose, OUTSIDE, 1.0F, 0.0F,  0.62F, light);
        // The inner surface is darker (0.55) and takes the texture rows from 0.62 to 1.
        lathe(vc, pose, INSIDE,  0.55F, 0.62F, 1.0F, light);

        // 頂の吊り手
        box(vc, pose, -0.9F, 13.2F, -0.45F, 0.9F, 15.200001F, 0.45F, 0.8F, light);

        // 舌
        stack.pushPose();
        // The clapper hinges at 12.2px and turns by -0.35 of the swing on top of the bell's turn.
        // For example, a bell at 20° leaves the clapper at 13°.
        stack.translate(0.0, 12.2 / 16.0, 0.0);
        stack.mulPose(Axis.XP.rotationDegrees(-swing * 0.35F));
        stack.translate(0.0, -12.2 / 16.0, 0.0);
        PoseStack.Pose clapper = stack.last();
        // A rod 0.6px square, running from 5 to 12.3px.
        box(vc, clapper, -0.30F, 5.0F, -0.30F, 0.30F, 12.3F, 0.30F, 0.5F, light);
        // A 2px ball at the rod's lower end.
        box(vc, clapper, -1.0F,  3.4F, -1.0F,  1.0F,  5.2F,  1.0F,  0.6F, light);
        // Restores the bell's pose, so the lip glow follows the bell rather than the clapper.
        stack.popPose();

        // 鳴った瞬間だけ 白く抜け、貯まっている間は 縁が熾る
        boolean real = be.rungTrue();
        // Only a true ring flashes: 1 at age 0, fading to 0 by age 30.
        float flash = real && age >= 0.0F && age < 30.0F ? 1.0F - age / 30.0F : 0.0F;
        // 貯まるほど 口縁が灯る。満ちると脈打つ
        float fill = charge / 4.0F;
        // Example: charge 2 gives 0.5·0.25 = 0.125, while charge 4 pulses between 0.35 and 0.5,
        // with up to 0.8 of flash added on top.
        float bright = 0.5F * fill * fill
                * (charge == 4 ? 0.85F + 0.15F * Mth.sin((float) t * 0.12F) : 1.0F)
                + flash * 0.8F;
        // Skips the glow buffer when it would be almost invisible.
        if (bright > 0.01F) {
            lip(buffers.getBuffer(Glow.type(GLOW)), stack.last(), bright, Glow.pack());
        }

        // After this pop, stack.last() is the caller's pose, with no facing turn or swing.
        stack.popPose();

        // 満ちたときだけ 光の柱を立てる
        if (charge == 4) {
            // Alpha pulses between 0.11 and 0.21.
            float col = 0.16F + 0.05F * Mth.sin((float) t * 0.1F);
            column(buffers.getBuffer(Glow.type(GLOW)), stack.last(), col, Glow.pack());
        }
    }

    // ブロックの上へ立ち上がる光の柱
    private static void column(VertexConsumer vc, PoseStack.Pose pose, float bright, boolean bind) {
        // The column runs from 1 to 6 blocks above the block origin.
        float y0 = 1.0F;
        float y1 = 6.0F;
        float w = 0.32F;
        for (int s = 0; s < 2; s++) {
            // 短冊を2枚、十字に立てる
            float ox = s == 0 ? w : 0.0F;
            float zw = s == 0 ? 0.0F : w;
            // Full alpha at the base and 0 at the top, so the column fades upward.
            Glow.vertex(vc, pose, 0.5F - ox, y0, 0.5F - zw, 1.0F, 0.93F, 0.75F, bright, 0.4F, 0.0F, bind);
            Glow.vertex(vc, pose, 0.5F + ox, y0, 0.5F + zw, 1.0F, 0.93F, 0.75F, bright, 0.6F, 0.0F, bind);
            Glow.vertex(vc, pose, 0.5F + ox, y1, 0.5F + zw, 1.0F, 0.93F, 0.75F, 0.0F, 0.6F, 1.0F, bind);
            Glow.vertex(vc, pose, 0.5F - ox, y1, 0.5F - zw, 1.0F, 0.93F, 0.75F, 0.0F, 0.4F, 1.0F, bind);
        }
    }

    private static void lathe(VertexConsumer vc, PoseStack.Pose pose,
                               float[][] prof, float shade, float v0, float v1, int light) {
        // Each pair of neighbouring outline points becomes a ring of SEGMENTS quads.
        for (int i = 0; i + 1 < prof.length; i++) {
            float r0 = prof[i][0]     / 16.0F, y0 = prof[i][1]     / 16.0F;
            float r1 = prof[i + 1][0] / 16.0F, y1 = prof[i + 1][1] / 16.0F;
            float dr = r1 - r0, dy = y1 - y0;
            float len = Mth.sqrt(dr * dr + dy * dy);
            // 断面線に直交する面法線(回転に対して不変なので1セグメントにつき1本)
            float nr = -dy / len, ny = dr / len;
            // v is spread evenly by point index, not by length; the 11 OUTSIDE points step by
            // 0.062 across 0 to 0.62.
            float va = v0 + (v1 - v0) * i / (prof.length - 1);
            float vb = v0 + (v1 - v0) * (i + 1) / (prof.length - 1);
            for (int s = 0; s < SEGMENTS; s++) {
                float a0 = Mth.TWO_PI * s / SEGMENTS;
                float a1 = Mth.TWO_PI * (s + 1) / SEGMENTS;
                // u wraps once around the bell, from 0 to 1.
                float ua = (float) s / SEGMENTS;
                float ub = (s + 1) / (float) SEGMENTS;
                float c0 = Mth.cos(a0), sn0 = Mth.sin(a0);
                float c1 = Mth.cos(a1), sn1 = Mth.sin(a1);
                // Each normal is turned by the same angle as its corner's position.
                vertex(vc, pose, r0 * c0, y0, r0 * sn0, ua, va, shade, light, nr * c0, ny, nr * sn0);
                vertex(vc, pose, r0 * c1, y0, r0 * sn1, ub, va, shade, light, nr * c1, ny, nr * sn1);
                vertex(vc, pose, r1 * c1, y1, r1 * sn1, ub, vb, shade, light, nr * c1, ny, nr * sn1);
                vertex(vc, pose, r1 * c0, y1, r1 * sn0, ua, vb, shade, light, nr * c0, ny, nr * sn0);
            }
        }
    }

    // 口縁の光の帯。3段で上へややすぼみ、中段だけが光る
    private static void lip(VertexConsumer vc, PoseStack.Pose pose, float bright, boolean bind) {
        // 口縁 ≒ 2.3〜4.6px
        float[] y = { 2.3F / 16.0F, 3.2F / 16.0F, 4.6F / 16.0F };
        // Each ring is slightly wider than the outer outline at its height, so the glow sits just
        // outside the bronze.
        float[] r = { 5.95F / 16.0F, 5.9F / 16.0F, 5.35F / 16.0F };
        // Only the middle ring is lit, so each band fades from the middle ring out to the top and
        // bottom rings.
        float[] a = { 0.0F, bright, 0.0F };
        for (int band = 0; band < 2; band++) {
            for (int s = 0; s < SEGMENTS; s++) {
                float a0 = Mth.TWO_PI * s / SEGMENTS;
                float a1 = Mth.TWO_PI * (s + 1) / SEGMENTS;
                float c0 = Mth.cos(a0), sn0 = Mth.sin(a0);
                float c1 = Mth.cos(a1), sn1 = Mth.sin(a1);
                float ra = r[band], rb = r[band + 1];
                float ya = y[band], yb = y[band + 1];
                Glow.vertex(vc, pose, ra * c0, ya, ra * sn0, 1.0F, 0.93F, 0.72F, a[band],     0.3F, 0.2F, bind);
                Glow.vertex(vc, pose, ra * c1, ya, ra * sn1, 1.0F, 0.93F, 0.72F, a[band],     0.7F, 0.2F, bind);
                Glow.vertex(vc, pose, rb * c1, yb, rb * sn1, 1.0F, 0.93F, 0.72F, a[band + 1], 0.7F, 0.8F, bind);
                Glow.vertex(vc, pose, rb * c0, yb, rb * sn0, 1.0F, 0.93F, 0.72F, a[band + 1], 0.3F, 0.8F, bind);
            }
        }
    }

    private static void box(VertexConsumer vc, PoseStack.Pose pose,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float shade, int light) {
        // Inputs are in pixels and are scaled here to block units.
        float inv = 1.0F / 16.0F;
        x0 *= inv; y0 *= inv; z0 *= inv; x1 *= inv; y1 *= inv; z1 *= inv;
        // テクスチャ左上の一片を使う
        float u0 = 0.0F, u1 = 0.25F, v0 = 0.0F, v1 = 0.1F;
        float[][] quads = {
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0,  0, 1, 0},
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,  0,-1, 0},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0,  0, 0,-1},
                {x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1,  0, 0, 1},
                {x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1,  1, 0, 0},
        };
        // Every face samples the same texture patch.
        for (float[] q : quads) {
            vertex(vc, pose, q[0], q[1], q[2], u0, v0, shade, light, q[12], q[13], q[14]);
            vertex(vc, pose, q[3], q[4], q[5], u0, v1, shade, light, q[12], q[13], q[14]);
            vertex(vc, pose, q[6], q[7], q[8], u1, v1, shade, light, q[12], q[13], q[14]);
            vertex(vc, pose, q[9], q[10], q[11], u1, v0, shade, light, q[12], q[13], q[14]);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                                float x, float y, float z, float u, float v,
                                float shade, int light, float nx, float ny, float nz) {
        // Unlike the keys' helper, this transforms positions through the pose itself.
        vc.addVertex(pose, x, y, z)
                .setColor(shade, shade, shade, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * The block box grown by 0.25 reaches y 1.25; expanding it 5 upward brings the top to 6.25,
     * covering the column's top at 6.
     */
    @Override
    public AABB getRenderBoundingBox(SleepBellBlockEntity be) {
        // 光の柱が上へ伸びるぶん広げる
        return new AABB(be.getBlockPos()).inflate(0.25)
                .expandTowards(0.0, 5.0, 0.0);
    }
}
