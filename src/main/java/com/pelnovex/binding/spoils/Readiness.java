package com.pelnovex.binding.spoils;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The two recoveries the spoils share, stored in the player's persistent data
 * as the game-time each one comes back at.
 */
public final class Readiness {
    public static final String MOMENT = "binding_spoils_moment";
    public static final String INK = "binding_spoils_ink";

    private Readiness() {}

    /** Game-time the recovery comes back at (0 = ready). */
    public static long at(Player player, String recovery) {
        // A missing key reads as 0, so a recovery never spent counts as ready.
        return player.getPersistentData().getLong(recovery);
    }

    public static boolean ready(Player player, String recovery) {
        // This is inclusive, so the recovery is ready on the very tick it comes back.
        return at(player, recovery) <= player.level().getGameTime();
    }

    public static void spend(ServerPlayer player, String recovery, int ticks) {
        // The value stored is an absolute game-time, not a countdown, so nothing needs
        // decrementing per tick.
        player.getPersistentData().putLong(recovery, player.level().getGameTime() + ticks);
        sync(player);
    }

    /** Clears both recoveries. */
    public static void reset(ServerPlayer player) {
        var data = player.getPersistentData();
        data.remove(MOMENT);
        data.remove(INK);
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
                new ReadyPayload(at(player, MOMENT), at(player, INK)));
    }

    /** Ticks the recoveries and chimes when one comes due. */
    public static void tick(ServerPlayer player) {
        long now = player.level().getGameTime();
        var data = player.getPersistentData();
        boolean changed = false;
        // MOMENT belongs to Iris Glass and INK to the Fathom, matched below.
        for (String recovery : new String[] {MOMENT, INK}) {
            long at = data.getLong(recovery);
            // Skipping 0 ignores unset keys, and removing the key makes the chime fire only once.
            if (at > 0 && now >= at) {
                data.remove(recovery);
                changed = true;
                // Only a full set of the matching spoil gets the chime and message.
                Spoil spoil = recovery.equals(MOMENT) ? Spoil.IRISGLASS : Spoil.FATHOM;
                if (SpoilArmorItem.fullSet(player, spoil)) {
                    player.playNotifySound(
                            SpoilsSounds.READY.get(), SoundSource.PLAYERS, 0.6f,
                            recovery.equals(MOMENT) ? 1.0f : 0.8f);
                    player.displayClientMessage(
                            Component.translatable("message.binding.spoils."
                                            + (recovery.equals(MOMENT) ? "moment" : "ink") + ".ready")
                                    .withStyle(spoil.colour(), ChatFormatting.ITALIC), true);
                }
            }
        }
        // At most one packet per tick, and only when something came due.
        if (changed) sync(player);
    }
}
