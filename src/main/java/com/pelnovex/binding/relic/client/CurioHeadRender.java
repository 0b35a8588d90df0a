/*
 * Draws head relics worn in Curios slots onto the wearer's head. register hooks one callback into
 * each head-slot relic's item, and render unpacks the positional argument array Curios passes: the
 * stack, the wearer context, the pose stack, the layer parent, the buffer source and the packed
 * light.
 */
package com.pelnovex.binding.relic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.compat.CuriosCompat;
import com.pelnovex.binding.relic.Relic;
import com.pelnovex.binding.relic.RelicItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws Curios head relics on the wearer's head, scaled up over a worn helmet. Nothing is drawn when
 * the helmet slot already holds a relic.
 */
public final class CurioHeadRender {
    /**
     * 1.15 is 15% larger than normal, enough to sit outside a helmet's model.
     */
    private static final float OVER_HELMET = 1.15f;

    private CurioHeadRender() {}

    /** Registers the head renderer for every head-slot relic. */
    public static void register() {
        for (Relic relic : Relic.values()) {
            if (relic.slot() == Relic.Slot.HEAD) CuriosCompat.renderCurio(relic.item(), CurioHeadRender::render);
        }
    }

    /**
     * Bails out for a wearer that can't be resolved or a non-humanoid model, since the head part
     * is needed for positioning. A relic already in the helmet slot is drawn by the normal armour
     * path, so drawing this one too would stack two relics.
     */
    private static void render(Object[] args) {
        ItemStack stack = (ItemStack) args[0];
        LivingEntity entity = CuriosCompat.wearer(args[1]);
        if (entity == null || !(args[3] instanceof RenderLayerParent<?, ?> layerParent)) return;
        if (!(layerParent.getModel() instanceof HumanoidModel<?> model)) return;
        if (entity.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof RelicItem) return;

        PoseStack pose = (PoseStack) args[2];
        // Push and pop keep the head transform and scale from leaking into the layers drawn after
        // this one.
        pose.pushPose();
        model.getHead().translateAndRotate(pose);
        // The false argument takes the standard head offset instead of the villager one.
        CustomHeadLayer.translateToHead(pose, false);
        if (!entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) pose.scale(OVER_HELMET, OVER_HELMET, OVER_HELMET);
        // args[5] is the packed light and the entity id seeds the item render.
        Minecraft.getInstance().getItemRenderer().renderStatic(entity, stack, ItemDisplayContext.HEAD, false,
                pose, (MultiBufferSource) args[4], entity.level(), (int) args[5],
                OverlayTexture.NO_OVERLAY, entity.getId());
        pose.popPose();
    }
}
