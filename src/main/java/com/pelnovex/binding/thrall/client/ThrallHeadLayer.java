/*
 * Draws whatever a thrall has in its head slot, positioned in the parent model's head frame. Skull
 * blocks go through the skull block renderer, using a model looked up by skull type; any other
 * item goes through the item-in-hand renderer in the head display context. An empty slot or head
 * armor returns before any pose change, and the push and pop pair keeps the head transform from
 * reaching later layers.
 */
package com.pelnovex.binding.thrall.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.thrall.ThrallEntity;

import java.util.Map;

import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.SkullBlock;

/**
 * Renders whatever is in a thrall's head slot: skulls as skull models, anything else as an item worn
 * on the head. Armor made for the head slot is skipped here.
 */
public class ThrallHeadLayer extends RenderLayer<ThrallEntity, ThrallModel> {
    private final Map<SkullBlock.Type, SkullModelBase> skullModels;
    private final ItemInHandRenderer itemInHandRenderer;

    public ThrallHeadLayer(RenderLayerParent<ThrallEntity, ThrallModel> renderer, EntityModelSet modelSet,
                           ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        // Built once per layer, one model per skull type, so each frame only does a map lookup.
        this.skullModels = SkullBlockRenderer.createSkullRenderers(modelSet);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, ThrallEntity thrall,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack hat = thrall.getItemBySlot(EquipmentSlot.HEAD);
        // Returning before pushPose keeps the push and pop balanced on this early exit.
        if (hat.isEmpty() || (hat.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == EquipmentSlot.HEAD)) {
            return;
        }

        pose.pushPose();
        // Moves and turns the pose to match the parent model's head part, so the hat follows the
        // head.
        getParentModel().getHead().translateAndRotate(pose);
        if (hat.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof AbstractSkullBlock skullBlock) {
            // Scale the skull up to the head and centre it on the head's origin.
            pose.scale(1.1875F, -1.1875F, -1.1875F);
            pose.translate(0.0F, 0.0625F, 0.0F);
            // The skull renderer draws from a block corner, so shifting half a block on x and z
            // centres it.
            pose.translate(-0.5, 0.0, -0.5);
            SkullBlock.Type type = skullBlock.getType();
            // A null direction draws the floor-standing skull, and the walk animation position is
            // passed as its animation value. The render type comes from the skull type plus any
            // profile on the stack.
            SkullBlockRenderer.renderSkull(null, 180.0F, thrall.walkAnimation.position(partialTick), pose, buffers, light,
                    skullModels.get(type), SkullBlockRenderer.getRenderType(type, hat.get(DataComponents.PROFILE)));
        } else {
            CustomHeadLayer.translateToHead(pose, true);
            itemInHandRenderer.renderItem(thrall, hat, ItemDisplayContext.HEAD, false, pose, buffers, light);
        }
        // Undoes the head transform pushed above for both branches.
        pose.popPose();
    }
}
