package com.pelnovex.binding.ritual;

import com.pelnovex.binding.block.RitualAltarBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Ritual-side event handling: keeping offerings on the altar. */
public class RitualEvents {

    /**
     * Starting a left-click on an altar that holds offerings knocks an offering
     * off instead of mining the block. Only while no ritual is running.
     */
    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the start of a click counts; stop, abort and hold actions fall through without
        // cancelling, so the block behaves as usual for them.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        Level level = event.getLevel();
        if (!(level.getBlockEntity(event.getPos()) instanceof RitualAltarBlockEntity altar)) return;
        if (altar.getOfferings().isEmpty() || altar.isRunning()) return;

        // Cancelled on both sides so the altar isn't mined.
        event.setCanceled(true);
        // The cancel above already ran on both sides. The knock itself runs only on the server,
        // for a player within reach plus one block who may interact at the altar's position.
        if (!level.isClientSide && event.getEntity() instanceof ServerPlayer player
                && player.canInteractWithBlock(event.getPos(), 1.0)
                && level.mayInteract(player, event.getPos())) altar.knockOffering(player);
    }
}
