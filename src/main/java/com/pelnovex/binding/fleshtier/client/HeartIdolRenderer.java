package com.pelnovex.binding.fleshtier.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.fleshtier.HeartIdolBlock;
import com.pelnovex.binding.fleshtier.HeartIdolBlockEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Draws the heart resting on the idol, pulsing with its charge, with a glow
 * overlay that brightens as the charge rises.
 */
public class HeartIdolRenderer implements BlockEntityRenderer<HeartIdolBlockEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/heart_idol.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/heart_idol_glow.png");

    /** Height of the heart above the block's base. */
    private static final float HEART_Y = 0.65625F;

    private final ModelPart heart;

    public HeartIdolRenderer(BlockEntityRendererProvider.Context context) {
        this.heart = context.bakeLayer(HeartIdolModel.LAYER).getChild("heart");
    }

    @Override
    public void render(HeartIdolBlockEntity idol, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = idol.getLevel();
        int amp = HeartIdolBlock.charge(idol.getBlockState());
        // Without a level the heart sits still at beat 0.
        float beat = level == null ? 0 : HeartIdolBlockEntity.beat(level.getGameTime(), partialTick, amp);
        // Pulse amplitude per unit of beat: charge 0 gives 0.04, charge 4 gives 0.14.
        float strength = 0.04F + 0.025F * amp;

        poseStack.pushPose();
        poseStack.translate(0.5F, HEART_Y, 0.5F);
        // Block-position quarter-turns: four stable orientations, no client memory.
        poseStack.mulPose(Axis.YP.rotationDegrees(turn(idol.getBlockPos())));
        // Height swells by 0.6 of the horizontal growth.
        poseStack.scale(1F + beat * strength, 1F + beat * strength * 0.6F, 1F + beat * strength);
        poseStack.scale(-1F, -1F, 1F); // model space is Y-down, like mob entity models

        heart.render(poseStack, buffers.getBuffer(RenderType.entityCutout(TEXTURE)),
                light, overlay);

        // The glow brightens with charge and surges on each beat; drawn full-bright.
        float glow = Mth.clamp(0.10F + 0.13F * amp + beat * (0.08F + 0.05F * amp), 0F, 1F);
        // The clamp keeps this within 0..255. For example, charge 2 at rest gives 0.36, which
        // becomes 91.
        int level8 = (int) (glow * 255);
        // The same posed model is drawn again. The byte fills red, green and blue under opaque
        // alpha, tinting the glow texture gray.
        heart.render(poseStack, buffers.getBuffer(RenderType.eyes(GLOW)),
                LightTexture.FULL_BRIGHT, overlay, 0xFF000000 | level8 << 16 | level8 << 8 | level8);

        // Matches the pushPose above so the stack is left as it was received.
        poseStack.popPose();
    }

    private static float turn(BlockPos pos) {
        // floorMod keeps negative coordinates in 0..3. For example, x=1, y=0, z=0 gives 31 mod 4 =
        // 3, a 270° turn.
        return Math.floorMod(pos.getX() * 31 + pos.getZ() * 17 + pos.getY() * 7, 4) * 90F;
    }
}
