/*
 * Turns right-clicks with the staff into orders for the player's thralls. Block clicks go through
 * onItemUseFirst, and clicks in the air go through use. In both, sneaking is passed as the recall
 * flag. Calls to Thralls that give an order happen only when the player is a ServerPlayer; the
 * client side just returns a result so the click is consumed on both sides.
 */
package com.pelnovex.binding.thrall;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The command staff — the reins of a thrall. Point at a creature or a block to direct your thralls;
 * sneaking while pointing changes the order given.
 */
public class CommandStaffItem extends Item {

    public CommandStaffItem(Properties properties) {
        super(properties);
    }

    /** Clicking a block: a chest pick in progress, or a creature under the crosshair, comes before the block. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // A use with no player behind it gives no order, and PASS lets the normal block use go
        // ahead.
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        boolean recall = player.isSecondaryUseActive();
        // A chest pick in progress comes first, so the clicked block is taken even when a creature
        // is under the crosshair.
        if (player instanceof ServerPlayer sp && Thralls.pickingChest(sp)) {
            Thralls.pointAtBlock(sp, context.getClickedPos(), context.getClickedFace(), recall);
            return InteractionResult.SUCCESS;
        }
        // The click context only carries the block, so Thralls.aim traces the crosshair again. If
        // that hits a living entity, the creature wins over the block behind it.
        if (player instanceof ServerPlayer sp && Thralls.aim(sp) instanceof EntityHitResult hit
                && hit.getEntity() instanceof LivingEntity target) {
            Thralls.pointAtCreature(sp, target, recall);
            return InteractionResult.SUCCESS;
        }
        // Otherwise the block becomes the target only when sneaking or when some thralls are
        // selected. The client also returns SUCCESS in that case, so both sides consume the click.
        // Otherwise PASS leaves the block's own use, such as opening a container, alone.
        if (recall || !Thralls.selected(player).isEmpty()) {
            if (player instanceof ServerPlayer sp) Thralls.pointAtBlock(sp, context.getClickedPos(),
                    context.getClickedFace(), recall);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Aim at whatever the crosshair finds — thrall, creature or ground. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Whatever the crosshair hit is handed over unfiltered. sidedSuccess gives SUCCESS on the
        // client and CONSUME on the server.
        if (player instanceof ServerPlayer sp) Thralls.point(sp, Thralls.aim(sp), sp.isSecondaryUseActive());
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        // Three translated lines. The last is in darker gray so it reads apart from the two above.
        tooltipComponents.add(Component.translatable("item.binding.command_staff.select").withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("item.binding.command_staff.send").withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("item.binding.command_staff.menu").withStyle(ChatFormatting.DARK_GRAY));
    }
}
