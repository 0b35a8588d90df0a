/*
 * Opens the codex's pages when the item is used, never spending or changing the held stack.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.client.ClientHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Binding Codex: using it opens the codex's pages (the client's BindingCodexScreen). */
public class BindingCodexItem extends Item {

    public BindingCodexItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Screens exist only on the client, so the server just answers the use.
        if (level.isClientSide) ClientHooks.openCodex();
        // Gives success on the client, which swings the hand, and a consume result on the server.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
