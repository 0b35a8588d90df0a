/*
 * Renders a severed limb entity as one arm or leg cut from a player model, spinning about a
 * horizontal axis through the limb's own centre, with a stump quad over its top face. The wide or
 * slim model is chosen from the owner's skin, which skin() resolves for both render and
 * getTextureLocation. The chosen part and its overlay layer are drawn, then the stump cap, all
 * inside one pushed pose that is popped before super.render.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.entity.SeveredLimbEntity;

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
 * Draws a {@link SeveredLimbEntity} as the limb it was torn from, rendered with a
 * {@link PlayerModel} in the owner's skin (looked up off the client player list, falling
 * back to their default skin), with a stump texture capping the severed end.
 */
public class SeveredLimbRenderer extends EntityRenderer<SeveredLimbEntity> {
    private static final ResourceLocation STUMP = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/stump.png");

    /**
     * Both models are baked once here and shared by every limb this renderer draws, so per-draw
     * state on their parts must be reset before use.
     */
    private final PlayerModel<AbstractClientPlayer> wide;
    private final PlayerModel<AbstractClientPlayer> slim;

    public SeveredLimbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wide = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.shadowRadius = 0.2f;
    }

    @Override
    public void render(SeveredLimbEntity part, float yRot, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        PlayerSkin skin = skin(part);
        PlayerModel<AbstractClientPlayer> model = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;

        Limb limb = part.limb();
        ModelPart arm;
        ModelPart sleeve;
        // The default branch covers RIGHT_LEG and any other Limb value.
        switch (limb) {
            case LEFT_ARM -> {
                arm = model.leftArm;
                sleeve = model.leftSleeve;
            }
            case RIGHT_ARM -> {
                arm = model.rightArm;
                sleeve = model.rightSleeve;
            }
            case LEFT_LEG -> {
                arm = model.leftLeg;
                sleeve = model.leftPants;
            }
            default -> {
                arm = model.rightLeg;
                sleeve = model.rightPants;
            }
        }
        // Box coordinates are in sixteenths of a block: arm boxes start at y = -2 and leg boxes at
        // 0, and each is 12 tall.
        float top = limb.isArm() ? -2.0f : 0.0f;
        float width = limb.isArm() && model == slim ? 3.0f : 4.0f;
        // Example: a wide right arm has left -3 and width 4, so its centre is -1; a slim right arm
        // has left -2 and width 3, so its centre is -0.5; legs have left -2 and width 4, so their
        // centre is 0.
        float left = limb.isArm()
                ? (limb == Limb.LEFT_ARM ? -1.0f : (model == slim ? -2.0f : -3.0f))
                : -2.0f;

        pose.pushPose();
        pose.translate(0, 0.13f, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - part.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, part.prevSpin, part.spin)));
        // Flipping x and y puts the pose in model space, where y grows downward. For a wide arm
        // the next translate moves by (1/16, -4/16), because top + 6 is mid-height of the 12-tall
        // box.
        pose.scale(-1.0f, -1.0f, 1.0f);
        // Centre the limb's box on the spin axis.
        pose.translate(-(left + width / 2.0f) / 16.0f, -(top + 6.0f) / 16.0f, 0);

        VertexConsumer parts = buffers.getBuffer(RenderType.entityTranslucent(skin.texture()));
        for (ModelPart piece : new ModelPart[]{arm, sleeve}) {
            // Resetting the pose and zeroing the pivot strips the offset that places the part on a
            // body, so it stays on the spin axis. Visibility is forced because the flag persists
            // on the shared part.
            piece.resetPose();
            piece.x = 0;
            piece.y = 0;
            piece.z = 0;
            piece.visible = true;
            piece.render(pose, parts, light, OverlayTexture.NO_OVERLAY);
        }

        // One cutout quad capping the torn end with the stump texture.
        VertexConsumer cut = buffers.getBuffer(RenderType.entityCutoutNoCull(STUMP));
        PoseStack.Pose p = pose.last();
        // The cap overhangs the box by 0.05 pixel on each x side. A z of 0.128125 blocks is 2.05
        // pixels, against the box's 2-pixel half-depth. It sits 0.02 pixel above the top face to
        // avoid z-fighting.
        float x0 = (left - 0.05f) / 16.0f;
        float x1 = (left + width + 0.05f) / 16.0f;
        float z0 = -0.128125f; // just proud of the arm flanks
        float z1 = -z0;
        float y = (top - 0.02f) / 16.0f;
        // UVs from 0 to 0.5 take the top-left quarter of the stump texture.
        vertex(cut, p, x0, y, z0, 0, 0, light);
        vertex(cut, p, x1, y, z0, 0.5f, 0, light);
        vertex(cut, p, x1, y, z1, 0.5f, 0.5f, light);
        vertex(cut, p, x0, y, z1, 0, 0.5f, light);

        pose.popPose();
        // super.render runs after popPose, so it sees the untransformed pose.
        super.render(part, yRot, partialTick, pose, buffers, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int light) {
        vc.addVertex(p, x, y, z).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, -1, 0);
    }

    /** The victim's own skin, if they're online to be asked; their deterministic face if not. */
    private static PlayerSkin skin(SeveredLimbEntity part) {
        UUID id = part.owner();
        // With no owner, a fixed UUID gives every ownerless limb the same default skin.
        if (id == null) {
            return DefaultPlayerSkin.get(new UUID(0, 0));
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no connection, or an owner missing from the player list, the fallback is the
        // default skin derived from the owner's own UUID, so the same owner always gets the same
        // skin.
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    @Override
    public ResourceLocation getTextureLocation(SeveredLimbEntity part) {
        // Uses the same lookup as render, so the reported texture matches the one drawn.
        return skin(part).texture();
    }
}
