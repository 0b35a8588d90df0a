package com.pelnovex.binding.blood;

import com.pelnovex.binding.network.OrganSyncPayload;
import com.pelnovex.binding.registry.ModAttachments;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side helpers for a player's vital organs. All state lives in synced attachments.
 */
public final class Organs {

    /** Value the heartless timer starts at when the heart is removed. */
    public static final int HEARTLESS_TICKS = 60 * 20;

    private Organs() {
    }

    public static int missing(Player player) {
        return player.getData(ModAttachments.MISSING_ORGANS);
    }

    public static int eldritch(Player player) {
        return player.getData(ModAttachments.ELDRITCH_ORGANS);
    }

    public static boolean has(Player player, Organ organ) {
        // A clear bit in the missing set means the organ is present.
        return (missing(player) & organ.bit) == 0;
    }

    public static boolean isEldritch(Player player, Organ organ) {
        return (eldritch(player) & organ.bit) != 0;
    }

    /** How many organs of this kind the player still has. */
    public static int count(Player player, Organ.Kind kind) {
        int count = 0;
        for (Organ organ : Organ.values()) {
            if (organ.kind == kind && has(player, organ)) {
                count++;
            }
        }
        return count;
    }

    /** How many organs of this kind are the Eldritch counterpart. */
    public static int eldritchCount(Player player, Organ.Kind kind) {
        int count = 0;
        for (Organ organ : Organ.values()) {
            if (organ.kind == kind && isEldritch(player, organ)) {
                count++;
            }
        }
        return count;
    }

    public static int heartless(Player player) {
        return player.getData(ModAttachments.HEARTLESS);
    }

    /**
     * Remove an organ: mark it missing and clear its Eldritch bit. Removing the heart starts the heartless timer.
     */
    public static void remove(ServerPlayer player, Organ organ) {
        player.setData(ModAttachments.MISSING_ORGANS, missing(player) | organ.bit);
        // Clearing the Eldritch bit means a later restore gives back an ordinary organ.
        player.setData(ModAttachments.ELDRITCH_ORGANS, eldritch(player) & ~organ.bit);
        if (organ == Organ.HEART) {
            // 60 * 20 = 1200 ticks, which is one minute at 20 ticks per second.
            player.setData(ModAttachments.HEARTLESS, HEARTLESS_TICKS);
        }
        // Sent once after every change, so the payload carries the final state.
        sync(player);
    }

    /** Whether an organ of this kind is missing and could be restored. */
    public static boolean hasRoomFor(Player player, Organ.Kind kind) {
        for (Organ organ : Organ.values()) {
            if (organ.kind == kind && !has(player, organ)) {
                return true;
            }
        }
        return false;
    }

    /** Restore one missing organ of this kind (consuming the item is the caller's job). */
    public static boolean restore(ServerPlayer player, Organ.Kind kind) {
        // Declaration order decides which side comes back first: with both eyes gone, LEFT_EYE
        // returns. The Eldritch bit is left alone because remove already cleared it.
        for (Organ organ : Organ.values()) {
            if (organ.kind == kind && !has(player, organ)) {
                player.setData(ModAttachments.MISSING_ORGANS, missing(player) & ~organ.bit);
                // Restoring the heart clears the heartless timer.
                if (organ == Organ.HEART) {
                    player.setData(ModAttachments.HEARTLESS, 0);
                }
                sync(player);
                return true;
            }
        }
        return false;
    }

    /**
     * Make one organ of this kind Eldritch: a missing one if there is one, otherwise one that is not Eldritch yet.
     * Returns the organ, or null when every organ of this kind is already Eldritch.
     */
    @Nullable
    public static Organ makeEldritch(ServerPlayer player, Organ.Kind kind) {
        Organ target = null;
        // Missing organs are taken first, the left side before the right.
        for (Organ organ : Organ.values()) {
            if (organ.kind == kind && !has(player, organ)) {
                target = organ;
                break;
            }
        }
        // No missing organ: take one that is not Eldritch yet.
        if (target == null) {
            // This is only reached when every organ of this kind is present, so it picks a
            // present, ordinary one.
            for (Organ organ : Organ.values()) {
                if (organ.kind == kind && !isEldritch(player, organ)) {
                    target = organ;
                    break;
                }
            }
        }
        if (target == null) {
            return null;
        }
        // When the target was missing, clearing this bit brings it back already Eldritch.
        player.setData(ModAttachments.MISSING_ORGANS, missing(player) & ~target.bit);
        player.setData(ModAttachments.ELDRITCH_ORGANS, eldritch(player) | target.bit);
        if (target == Organ.HEART) {
            // The heart may have been missing or present; either way the timer ends at 0.
            player.setData(ModAttachments.HEARTLESS, 0);
        }
        sync(player);
        return target;
    }

    /** Tell everyone tracking this player, and the player, about their organs. */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload(player), new CustomPacketPayload[0]);
    }

    /** Tell one player about another's organs. */
    public static void syncTo(ServerPlayer about, ServerPlayer viewer) {
        PacketDistributor.sendToPlayer(viewer, payload(about), new CustomPacketPayload[0]);
    }

    private static OrganSyncPayload payload(ServerPlayer player) {
        // Limb and headless state ride along, so any organ change also resends them.
        return new OrganSyncPayload(player.getId(), missing(player), eldritch(player),
                Limbs.missing(player), heartless(player), Limbs.headless(player));
    }
}
