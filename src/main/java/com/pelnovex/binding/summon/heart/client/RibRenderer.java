/*
 * Draws each rib block entity from a RibMesh, using the heart altar it belongs to for bend and
 * vessel light. Only the lower half of the two-block rib renders, so each rib is drawn once. A
 * render call resolves the rib's index around the altar and derives the bend, a base glow and an
 * optional per-position pulse. It then rebuilds the mesh and emits a cutout solid pass and a glow
 * pass through the eyes render type under the block's rotation.
 */
package com.pelnovex.binding.summon.heart.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.summon.heart.HeartAltarBlockEntity;
import com.pelnovex.binding.summon.heart.HeartRite;
import com.pelnovex.binding.summon.heart.HeartStage;
import com.pelnovex.binding.summon.heart.RibBlock;
import com.pelnovex.binding.summon.heart.RibBlockEntity;
import com.pelnovex.binding.summon.heart.StageBlocks;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/**
 * A live rib: bone shaft, cartilage tip, collar roots, bone head and a
 * glowing vessel, bent by the heart altar it belongs to.
 */
public class RibRenderer implements BlockEntityRenderer<RibBlockEntity> {
    private static final ResourceLocation TEXTURE = HeartAltarRenderer.texture("rib");
    private static final ResourceLocation GLOW = HeartAltarRenderer.texture("rib_glow");

    /**
     * One mesh serves every rib this renderer draws, so update runs at the start of each render
     * and overwrites the previous rib's state before drawing.
     */
    private final RibMesh rib = new RibMesh();

    public RibRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(RibBlockEntity entity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = entity.getBlockState();
        if (!state.is(StageBlocks.RIB.get())
                || state.getValue(RibBlock.HALF) != DoubleBlockHalf.LOWER) return;

        // With no altar, or an index below zero, the rib draws straight at bend 0 with an unlit
        // vessel.
        float bend = 0f, glow = 0f;
        Function<Float, Float> pulse = null;
        HeartAltarBlockEntity altar = entity.heart();
        if (altar != null) {
            int index = HeartStage.ribIndex(entity.getBlockPos().subtract(altar.getBlockPos()));
            if (index >= 0) {
                bend = altar.ribBend(index, partialTick);
                if (altar.cageWhole()) {
                    glow = 0.18f;   // the vessel reads whenever the cage is whole
                    if (!altar.isRunning() && altar.tear() == 0) {
                        // slow idle counterpulse: a short twitch once per period
                        float cp = (altar.clientTicks + partialTick) % 34f;
                        bend += 0.025f * (float) Math.exp(
                                -Math.pow((cp - 3f) / 3f, 2));
                    }
                }
                if (altar.isRunning()) {
                    // A running ritual replaces the whole-cage glow, and capping the animation
                    // time at 300 ticks stops progress and pulse from advancing past that point.
                    float anim = Math.min(300f, altar.getRitualTicks() + partialTick);
                    glow = 0.25f + 0.25f * HeartRite.progress(anim);
                    pulse = s -> HeartRite.ribPulse(anim, s);
                }
            }
        }
        rib.update(bend, 1f, glow, pulse);

        poseStack.pushPose();
        // Moving to the block centre first makes the rotation pivot there instead of at the block
        // corner.
        poseStack.translate(0.5, 0, 0.5);
        // the rotation property turns the rib about the block's vertical axis in 22.5° steps
        poseStack.mulPose(Axis.YP.rotationDegrees(
                -(state.getValue(RibBlock.ROTATION) * 22.5f)));
        PoseStack.Pose pose = poseStack.last();
        rib.drawSolid(HeartAltarRenderer.sink(bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(TEXTURE)), pose, packedLight));
        rib.drawGlow(HeartAltarRenderer.glowSink(bufferSource.getBuffer(RenderType.eyes(GLOW)), pose));
        poseStack.popPose();
    }

    /**
     * The box reaches 2.3 blocks out on each side and spans from the block's base to 3.3 blocks
     * up, covering the 3.1-block rib.
     */
    @Override
    public AABB getRenderBoundingBox(RibBlockEntity entity) {
        // the rib leans out over neighbouring blocks
        return new AABB(entity.getBlockPos()).inflate(2.3, 0, 2.3).expandTowards(0, 2.3, 0);
    }
}
