/*
 * Defines a sword whose stance switching is handed to SlumberSplit on the server, guarded by a
 * short item cooldown; its tooltip comes from a shared helper under the "slumber" key.
 */
package com.pelnovex.binding.spoils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Slumber: a sword whose main-hand right click toggles its stance
 * (see {@link SlumberSplit}).
 */
public class SlumberItem extends SwordItem {
    public static final int DROWSY = 100;
    public static final int SLEEP = 60;
    public static final float WAKE = 2f;

    public static final float DAMAGE = 16f;
    public static final double THROW = 1.0;

    public SlumberItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    /**
     * Right-click in the main hand, not sneaking and off cooldown, toggles the
     * stance on the server and starts a short cooldown.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneaking, the off hand or a running cooldown all fall through to pass, so the game can
        // go on to try other interactions.
        if (hand == InteractionHand.MAIN_HAND && !player.isShiftKeyDown()
                && !player.getCooldowns().isOnCooldown(this)) {
            // Only the server toggles and sets the cooldown; the client returns consume without
            // acting, matching the server's result.
            if (player instanceof ServerPlayer serverPlayer) {
                SlumberSplit.toggle(serverPlayer);
                // Eight ticks is 0.4 seconds at the standard 20 ticks per second; while it runs,
                // the check above makes further clicks pass.
                player.getCooldowns().addCooldown(this, 8);
            }
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The stack, context and flag are not consulted, so every Slumber shows the same text.
        FirstdarkArmsText.tooltip("slumber", tooltip);
    }
}
