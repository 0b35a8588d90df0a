package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.yog.ThresholdPieceEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws a flying threshold piece: its blocks, offset from the piece's anchor,
 * lifted and spun by the pose the piece itself computes. No shadow.
 */
public class ThresholdPieceRenderer extends EntityRenderer<ThresholdPieceEntity> {

    /** Scratch buffer for the piece's pose: lift, then X, Z and Y rotations. */
    private final float[] pose = new float[4];

    public ThresholdPieceRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public void render(ThresholdPieceEntity piece, float yaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int packed) {
        // Nothing to draw before the piece starts or once it holds no blocks.
        if (!piece.begun(partialTick) || piece.size() == 0) return;

        // The array is shared by every piece this renderer draws, so it is refilled on each call
        // before it is read.
        piece.pose(partialTick, pose);
        float t = piece.progress(partialTick);

        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        Level level = piece.level();
        BlockPos anchor = piece.anchor();

        // Kind 1 starts bright and dims as it ages; other kinds glow at a fixed level.
        boolean burning = piece.kind() == 1;
        // Kind 1 loses one light level every 4 ticks and stops at 3. At tickCount 20 it gives 7,
        // and from tick 36 on it gives 3.
        int rendered = burning
            ? Math.max(3, 12 - (int)(piece.tickCount / 4f)) : 10;
        // The piece is never drawn darker than the block light the world gives it. Sky light is
        // always packed as 0.
        int light = LightTexture.pack(
            Math.max(rendered, LightTexture.block(packed)), 0);

        ps.pushPose();
        // Lift, then spin about the block's centre.
        ps.translate(-0.5, pose[0], -0.5);
        ps.translate(0.5, 0.5, 0.5);
        ps.mulPose(Axis.YP.rotation(pose[3]));
        ps.mulPose(Axis.XP.rotation(pose[1]));
        ps.mulPose(Axis.ZP.rotation(pose[2]));
        ps.translate(-0.5, -0.5, -0.5);
        // Kind 1 never counts as resting, even at full progress.
        boolean resting = t >= 1f && piece.kind() != 1;

        for (int index = 0; index < piece.size(); index++) {
            BlockState state = piece.state(index);
            BlockPos world = piece.target(index);

            // Once landed (or during kind 1's first ticks), skip blocks that
            // already stand at their target so they are not drawn twice.
            if (resting || (piece.kind() == 1 && piece.tickCount < 3)) {
                // Only the block type is compared, not the full state.
                if (level.getBlockState(world).getBlock() == state.getBlock()) continue;
            }
            ps.pushPose();
            // Block positions are drawn relative to the anchor, which the pose stack treats as the
            // origin.
            ps.translate(world.getX() - anchor.getX(),
                world.getY() - anchor.getY(),
                world.getZ() - anchor.getZ());
            blocks.renderSingleBlock(state, ps, buffers, light,
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            ps.popPose();
        }
        ps.popPose();
        // Called after the final pop so the base renderer works in the entity's unrotated space.
        super.render(piece, yaw, partialTick, ps, buffers, packed);
    }

    @Override
    public ResourceLocation getTextureLocation(ThresholdPieceEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
