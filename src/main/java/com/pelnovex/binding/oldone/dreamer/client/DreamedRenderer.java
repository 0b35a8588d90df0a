package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.dreamer.DreamedEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Renders a dreamed entity with the skin of its original player, tinted, translucent, with a weed
 * overlay and glowing eyes. It fades in on spawn and fades out while sinking and on death.
 */
public class DreamedRenderer extends MobRenderer<DreamedEntity, DreamedModel> {

    private static final ResourceLocation OVERLAY = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/dreamed/overlay.png");
    private static final ResourceLocation EYES = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/dreamed/eyes.png");
    private static final float TR = 0.64F;
    private static final float TG = 0.76F;
    private static final float TB = 0.68F;

    private final DreamedModel wide;
    private final DreamedModel slim;

    public DreamedRenderer(EntityRendererProvider.Context context) {
        // The wide model is the default. render swaps this.model per entity.
        super(context, new DreamedModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.45F);
        this.wide = this.model;
        this.slim = new DreamedModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.addLayer(new Drowned(this));
    }

    /** The original player's skin if the client knows that player, otherwise a default skin. */
    static PlayerSkin skin(DreamedEntity entity) {
        UUID id = entity.original();
        // With no original player, the default skin comes from the entity's own UUID, so it stays
        // the same for that entity.
        if (id == null) return DefaultPlayerSkin.get(entity.getUUID());
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        // If this client has no info for the original player, a default skin is chosen from that
        // player's UUID.
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    /** Fades in over 30 ticks, out over 30 ticks of sinking and quickly on death. */
    static float alpha(DreamedEntity entity, float pt) {
        // 15 ticks after spawn, a is 0.5.
        float a = Math.min(1.0F, (entity.tickCount + pt) / 30.0F);
        float sink = entity.sinking(pt);
        // A negative sinking value means not sinking, and no fade applies.
        if (sink >= 0.0F) a *= 1.0F - Math.min(1.0F, sink / 30.0F);
        // Death fades to nothing within 6 ticks of deathTime.
        if (entity.deathTime > 0) a *= Math.max(0.0F, 1.0F - (entity.deathTime + pt) / 6.0F);
        return Mth.clamp(a, 0.0F, 1.0F);
    }

    @Override
    public void render(DreamedEntity entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        // Set on every frame because the renderer is shared. The layer reads this same model
        // through getParentModel, so the swap must happen before super.render.
        this.model = skin(entity).model() == PlayerSkin.Model.SLIM ? this.slim : this.wide;
        super.render(entity, yaw, pt, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(DreamedEntity entity) {
        return skin(entity).texture();
    }

    /** The base model is not drawn; the layer draws it translucently instead. */
    @Nullable
    @Override
    protected RenderType getRenderType(DreamedEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A null render type makes LivingEntityRenderer skip the base draw, while layers still
        // run.
        return null;
    }

    /** Player model scale. */
    @Override
    protected void scale(DreamedEntity entity, PoseStack pose, float pt) {
        // 15/16, the same scale the vanilla player renderer uses.
        pose.scale(0.9375F, 0.9375F, 0.9375F);
    }

    /**
     * Draws the tinted translucent skin, the weed overlay slightly enlarged on top, and the glowing eyes.
     */
    private static final class Drowned extends RenderLayer<DreamedEntity, DreamedModel> {

        Drowned(RenderLayerParent<DreamedEntity, DreamedModel> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, DreamedEntity entity,
                float limbSwing, float limbSwingAmount, float pt, float ageInTicks, float netHeadYaw, float headPitch) {
            float a = DreamedRenderer.alpha(entity, pt);
            // Nothing is drawn once the fade makes the entity nearly invisible.
            if (a <= 0.01F) return;
            // A white-flash value of 0 keeps only the red hurt tint.
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
            DreamedModel model = getParentModel();

            // Skin, tinted green.
            VertexConsumer skin = buffers.getBuffer(RenderType.entityTranslucent(DreamedRenderer.skin(entity).texture()));
            model.renderToBuffer(pose, skin, light, overlay, FastColor.ARGB32.colorFromFloat(a, TR, TG, TB));

            // Weed overlay.
            pose.pushPose();
            // Enlarged by 1.2% so the overlay does not z-fight with the skin beneath.
            pose.scale(1.012F, 1.012F, 1.012F);
            VertexConsumer weed = buffers.getBuffer(RenderType.entityTranslucent(DreamedRenderer.OVERLAY));
            model.renderToBuffer(pose, weed, light, overlay, FastColor.ARGB32.colorFromFloat(a, 1.0F, 1.0F, 1.0F));
            pose.popPose();

            // Eyes at full brightness, dimmed with the fade.
            VertexConsumer eyes = buffers.getBuffer(RenderType.eyes(DreamedRenderer.EYES));
            // Full-bright light 0xF000F0. The eyes type blends additively, so the fade scales the
            // colour and alpha stays at 1.
            model.renderToBuffer(pose, eyes, 0xF000F0, overlay, FastColor.ARGB32.colorFromFloat(1.0F, a, a, a));
        }
    }
}
