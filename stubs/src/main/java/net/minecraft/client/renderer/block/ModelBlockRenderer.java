// Stand-in for the host's ModelBlockRenderer: puts a block model's quads into a buffer at a position, counted as vertices.
package net.minecraft.client.renderer.block;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Puts each face's quads, then the quads with no face, through putQuad with one light value per
 * face. Unlike the host, it has no ambient-occlusion path and culls a face only when the neighbour
 * isSolid.
 */
public class ModelBlockRenderer {
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                               VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay,
                               ModelData modelData, @Nullable RenderType renderType) {
        PoseStack.Pose pose = poseStack.last();
        for (Direction dir : Direction.values()) {
            random.setSeed(seed);
            BlockPos neighbour = pos.relative(dir);
            if (checkSides && level.getBlockState(neighbour).isSolid()) {
                continue;
            }
            int light = level instanceof LevelReader reader ? LevelRenderer.getLightColor(reader, neighbour) : LightTexture.FULL_BRIGHT;
            for (BakedQuad quad : model.getQuads(state, dir, random, modelData, renderType)) {
                BlockRenderDispatcher.putQuad(pose, consumer, quad, light, packedOverlay);
            }
        }
        random.setSeed(seed);
        for (BakedQuad quad : model.getQuads(state, null, random, modelData, renderType)) {
            int light = level instanceof LevelReader reader ? LevelRenderer.getLightColor(reader, pos) : LightTexture.FULL_BRIGHT;
            BlockRenderDispatcher.putQuad(pose, consumer, quad, light, packedOverlay);
        }
    }
}
