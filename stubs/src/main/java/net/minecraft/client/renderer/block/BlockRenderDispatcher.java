// Stand-in for the host's BlockRenderDispatcher: draws a block state as its model's faces, counted as vertices.
package net.minecraft.client.renderer.block;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();
    private final RandomSource random = RandomSource.create();
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                  int packedOverlay) {
        renderSingleBlock(state, poseStack, bufferSource, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                  int packedOverlay, ModelData modelData, @Nullable RenderType renderType) {
        if (state.isAir()) {
            return;
        }
        RenderType type = renderType != null ? renderType : RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer consumer = bufferSource.getBuffer(type);
        BakedModel model = getBlockModel(state);
        PoseStack.Pose pose = poseStack.last();
        for (Direction dir : Direction.values()) {
            for (BakedQuad quad : model.getQuads(state, dir, random, modelData, renderType)) {
                putQuad(pose, consumer, quad, packedLight, packedOverlay);
            }
        }
    }

    /**
     * A unit-cube face is built from the quad's direction alone, in white, and the quad's own
     * vertex data is not used. The real dispatcher sends the baked vertices, with tint, through
     * the model renderer.
     */
    static void putQuad(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, int light, int overlay) {
        Direction dir = quad.getDirection();
        float nx = dir.getStepX();
        float ny = dir.getStepY();
        float nz = dir.getStepZ();
        for (int i = 0; i < 4; i++) {
            float a = i == 1 || i == 2 ? 1.0F : 0.0F;
            float b = i >= 2 ? 1.0F : 0.0F;
            float x = nx != 0 ? (nx > 0 ? 1.0F : 0.0F) : a;
            float y = ny != 0 ? (ny > 0 ? 1.0F : 0.0F) : (nx != 0 ? a : b);
            float z = nz != 0 ? (nz > 0 ? 1.0F : 0.0F) : b;
            consumer.addVertex(pose, x, y, z).setColor(-1).setUv(quad.getSprite().getU(a), quad.getSprite().getV(b))
                    .setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }
}
