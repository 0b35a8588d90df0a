package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.spoils.UndertowEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Draws a thrown Undertow as the blade itself, point first along its flight, like a thrown trident,
 * spinning end over end while it returns to its thrower.
 */
public class UndertowRenderer extends EntityRenderer<UndertowEntity> {
    private final ItemRenderer items;

    public UndertowRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(UndertowEntity shaft, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Face the flight: yaw, then pitch, as the arrow renderers do.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, shaft.yRotO, shaft.getYRot()) - 90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, shaft.xRotO, shaft.getXRot()) - 45.0F));
        if (shaft.returning > 0) {
            // End over end on the way home.
            pose.mulPose(Axis.ZP.rotationDegrees((shaft.returning + partialTick) * 36.0F));
        }
        pose.scale(1.6F, 1.6F, 1.6F);
        items.renderStatic(shaft.getWeaponItem(), ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, shaft.level(), shaft.getId());
        pose.popPose();
        super.render(shaft, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(UndertowEntity shaft) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
