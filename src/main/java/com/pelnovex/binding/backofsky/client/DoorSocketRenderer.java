package com.pelnovex.binding.backofsky.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.backofsky.door.DoorSocketBlockEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The token standing on its socket, drawn as a real item in the ground display transform. The bob
 * and spin are read off the game clock so the token keeps moving while it sits in a filled socket.
 */
public class DoorSocketRenderer implements BlockEntityRenderer<DoorSocketBlockEntity> {
    private final ItemRenderer items;

    public DoorSocketRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(DoorSocketBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        ItemStack token = be.token();
        BlockState state = be.getBlockState();
        // An empty socket, or a block entity not yet in a level, draws nothing.
        if (token.isEmpty() || be.getLevel() == null) return;
        // Even with a token held, nothing is drawn unless the block is a socket in the FILLED
        // state.
        if (!(state.getBlock() instanceof DoorSocketBlock)
                || state.getValue(DoorSocketBlock.STATE) != DoorSocketBlock.State.FILLED) return;

        float t = be.getLevel().getGameTime() + partialTick;
        // A freshly placed token starts raised and settles down over thirty ticks.
        float kick = t - be.changedAt();
        // A time before changedAt clamps to full kick. At 15 ticks after changedAt, kick is 0.5,
        // so rise is 0.25 and the token sits 0.3 blocks higher. From 30 ticks on, kick is 0.
        kick = kick < 30f ? 1f - Mth.clamp(kick / 30f, 0f, 1f) : 0f;
        float rise = kick * kick;
        // Idle bob of ±0.06 blocks, one cycle about every 126 ticks.
        double bob = 0.06 * Mth.sin(t * 0.05f) + rise * 1.2;

        // Must stay paired with popPose, or later block entities inherit this transform.
        pose.pushPose();
        pose.translate(0.5, 1.35 + bob, 0.5);
        // 1.2 degrees per tick is one turn every 300 ticks; the modulo keeps the angle small as
        // game time grows.
        pose.mulPose(Axis.YP.rotationDegrees((t * 1.2f) % 360f));
        pose.scale(0.75f, 0.75f, 0.75f);

        // Keep the token readable in the dark: floor its block light at 12.
        int block = Math.max(12, LightTexture.block(light));
        int sky = LightTexture.sky(light);
        items.renderStatic(token, ItemDisplayContext.GROUND, LightTexture.pack(block, sky),
                OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(), (int) be.getBlockPos().asLong());
        pose.popPose();
    }
}
