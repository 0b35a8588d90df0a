// Stand-in for the host's ElytraLayer: draws two wing planes behind an entity wearing an elytra.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ElytraLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation WINGS_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");

    public ElytraLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
    }

    public boolean shouldRender(ItemStack stack, T entity) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Any item whose registry path is elytra matches, whatever its namespace; the real layer
        // checks for the elytra item itself.
        return !stack.isEmpty() && id != null && id.getPath().equals("elytra");
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T livingEntity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack chest = livingEntity.getItemBySlot(EquipmentSlot.CHEST);
        if (!shouldRender(chest, livingEntity)) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, 0.125F);
        // Two flat quads stand in for the real elytra model, with no cape texture, glint or wing
        // animation.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(WINGS_LOCATION));
        PoseStack.Pose pose = poseStack.last();
        for (int side = -1; side <= 1; side += 2) {
            float[][] corners = {{0.0F, 0.0F}, {side * 0.625F, 0.0F}, {side * 0.625F, 1.25F}, {0.0F, 1.25F}};
            for (float[] c : corners) {
                consumer.addVertex(pose, c[0], c[1], 0.0F).setColor(-1).setUv(Math.abs(c[0]), c[1] / 1.25F)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(pose, 0.0F, 0.0F, 1.0F);
            }
        }
        poseStack.popPose();
    }
}
