package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.entity.SeveredHeadEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a {@link SeveredHeadEntity} as its owner's head: the head and hat of a {@link PlayerModel}
 * in the owner's skin (off the client player list, or their default skin), tumbling with the
 * entity's spin, with the stump texture over the neck.
 */
public class SeveredHeadRenderer extends EntityRenderer<SeveredHeadEntity> {
    private static final ResourceLocation STUMP = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/stump.png");

    private final PlayerModel<AbstractClientPlayer> model;

    public SeveredHeadRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        this.shadowRadius = 0.25f;
    }

    @Override
    public void render(SeveredHeadEntity head, float yRot, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        PlayerSkin skin = skin(head);
        pose.pushPose();
        // Lifted by half the head's 8px so it spins about its middle.
        pose.translate(0, 0.25f, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - head.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, head.prevSpin, head.spin)));
        // Model space has +Y down; the head's box runs from -8 to 0 above its pivot.
        pose.scale(-1.0f, -1.0f, 1.0f);
        pose.translate(0, 4.0f / 16.0f, 0);

        VertexConsumer parts = buffers.getBuffer(RenderType.entityTranslucent(skin.texture()));
        for (ModelPart piece : new ModelPart[]{model.head, model.hat}) {
            // Shared parts: clear any pose left over from other renders.
            piece.resetPose();
            piece.x = 0;
            piece.y = 0;
            piece.z = 0;
            piece.visible = true;
            piece.render(pose, parts, light, OverlayTexture.NO_OVERLAY);
        }

        // The neck's stump: one quad just under the head's bottom face.
        VertexConsumer cut = buffers.getBuffer(RenderType.entityCutoutNoCull(STUMP));
        PoseStack.Pose p = pose.last();
        float h = 4.05f / 16.0f;
        float y = 0.02f / 16.0f;
        vertex(cut, p, -h, y, -h, 0, 0, light);
        vertex(cut, p, h, y, -h, 1, 0, light);
        vertex(cut, p, h, y, h, 1, 1, light);
        vertex(cut, p, -h, y, h, 0, 1, light);

        pose.popPose();
        super.render(head, yRot, partialTick, pose, buffers, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int light) {
        vc.addVertex(p, x, y, z).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
    }

    /** The owner's own skin while they are on the player list; their default skin if not. */
    private static PlayerSkin skin(SeveredHeadEntity head) {
        UUID id = head.owner();
        if (id == null) {
            return DefaultPlayerSkin.get(new UUID(0, 0));
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    @Override
    public ResourceLocation getTextureLocation(SeveredHeadEntity head) {
        return skin(head).texture();
    }
}
