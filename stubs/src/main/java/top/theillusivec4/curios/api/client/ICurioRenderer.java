// Stand-in for Curios' ICurioRenderer: draws a worn curio on its wearer.
package top.theillusivec4.curios.api.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioRenderer {
    void render(ItemStack stack, SlotContext slotContext, PoseStack poseStack, RenderLayerParent<?, ?> renderLayerParent,
                MultiBufferSource buffers, int light);
}
