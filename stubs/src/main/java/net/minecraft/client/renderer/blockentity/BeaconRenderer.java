// Stand-in for the host's BeaconRenderer: a beacon beam as a turning core and a glow shell of quads.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a beam as a turning core and a translucent glow shell, each made of four side quads from
 * yOffset to yOffset + height. Unlike the host class, this is not a block entity renderer and
 * holds only the static beam drawing.
 */
public final class BeaconRenderer {
    public static final ResourceLocation BEAM_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");

    private BeaconRenderer() {
    }

    public static void renderBeaconBeam(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation beamLocation,
                                        float partialTick, float textureScale, long gameTime, int yOffset, int height, int color,
                                        float beamRadius, float glowRadius) {
        int top = yOffset + height;
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        float time = Math.floorMod(gameTime, 40) + partialTick;
        float v1Scroll = height < 0 ? time : -time;
        float v0 = Mth.frac(v1Scroll * 0.2F - (float) Mth.floor(v1Scroll * 0.1F));
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(time * 2.25F - 45.0F));
        float vMax = -1.0F + v0;
        float vMin = height * textureScale * (0.5F / beamRadius) + vMax;
        renderPart(poseStack, bufferSource.getBuffer(RenderType.beaconBeam(beamLocation, false)), color, yOffset, top,
                0.0F, beamRadius, beamRadius, 0.0F, -beamRadius, 0.0F, 0.0F, -beamRadius, vMin, vMax);
        poseStack.popPose();
        vMax = -1.0F + v0;
        vMin = height * textureScale + vMax;
        int glow = (color & 0x00FFFFFF) | 0x20000000;
        renderPart(poseStack, bufferSource.getBuffer(RenderType.beaconBeam(beamLocation, true)), glow, yOffset, top,
                -glowRadius, -glowRadius, glowRadius, -glowRadius, -glowRadius, glowRadius, glowRadius, glowRadius, vMin, vMax);
        poseStack.popPose();
    }

    private static void renderPart(PoseStack poseStack, VertexConsumer consumer, int color, int minY, int maxY, float x1, float z1,
                                   float x2, float z2, float x3, float z3, float x4, float z4, float minV, float maxV) {
        PoseStack.Pose pose = poseStack.last();
        renderQuad(pose, consumer, color, minY, maxY, x1, z1, x2, z2, minV, maxV);
        renderQuad(pose, consumer, color, minY, maxY, x4, z4, x3, z3, minV, maxV);
        renderQuad(pose, consumer, color, minY, maxY, x2, z2, x4, z4, minV, maxV);
        renderQuad(pose, consumer, color, minY, maxY, x3, z3, x1, z1, minV, maxV);
    }

    private static void renderQuad(PoseStack.Pose pose, VertexConsumer consumer, int color, int minY, int maxY, float minX, float minZ,
                                   float maxX, float maxZ, float minV, float maxV) {
        addVertex(pose, consumer, color, maxY, minX, minZ, 1.0F, minV);
        addVertex(pose, consumer, color, minY, minX, minZ, 1.0F, maxV);
        addVertex(pose, consumer, color, minY, maxX, maxZ, 0.0F, maxV);
        addVertex(pose, consumer, color, maxY, maxX, maxZ, 0.0F, minV);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, int color, int y, float x, float z, float u, float v) {
        consumer.addVertex(pose, x, (float) y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
