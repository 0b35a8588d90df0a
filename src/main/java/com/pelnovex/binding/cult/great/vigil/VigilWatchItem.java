package com.pelnovex.binding.cult.great.vigil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Vigil's watch, its trophy. Carried anywhere in the inventory, it keeps the overworld's hours
 * for its bearer: {@link VigilEvents} has it chime twenty ticks before each thousand-tick hour and
 * strike at the top of it, heard by the bearer alone.
 */
public class VigilWatchItem extends Item {

    public VigilWatchItem(Properties properties) {
        super(properties);
    }

    /** Whether the player carries a watch anywhere in the inventory. */
    public static boolean carries(ServerPlayer player) {
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof VigilWatchItem) return true;
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.getItem() instanceof VigilWatchItem) return true;
        }
        return false;
    }

    /** The hour strikes: the Vigil's hour bell, for the bearer's ears. */
    public static void strike(ServerPlayer player) {
        player.playNotifySound(VigilSounds.HOUR.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /** The warning chime before the hour. */
    public static void chime(ServerPlayer player) {
        player.playNotifySound(VigilSounds.WATCH_CHIME.get(), SoundSource.PLAYERS, 0.6F, 1.0F);
    }
}
