package com.pelnovex.binding.blood;

import com.pelnovex.binding.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The helpers around {@link ModAttachments#MISSING_LIMBS} and
 * {@link ModAttachments#HEADLESS}.
 */
public final class Limbs {

    /** Headless timer set when the head is removed. */
    public static final int HEADLESS_TICKS = 20 * 60;

    private Limbs() {}

    /** The missing-bit mask; 0 means the body is whole. */
    public static int missing(Player player) {
        // Each Limb owns one bit of this mask.
        return player.getData(ModAttachments.MISSING_LIMBS);
    }

    /** Whether this limb is still attached. */
    public static boolean has(Player player, Limb limb) {
        return (missing(player) & limb.bit) == 0;
    }

    /** 0–2. */
    public static int arms(Player player) {
        return (has(player, Limb.LEFT_ARM) ? 1 : 0) + (has(player, Limb.RIGHT_ARM) ? 1 : 0);
    }

    /** 0–2. */
    public static int legs(Player player) {
        return (has(player, Limb.LEFT_LEG) ? 1 : 0) + (has(player, Limb.RIGHT_LEG) ? 1 : 0);
    }

    public static boolean isHeadless(Player player) {
        return !has(player, Limb.HEAD);
    }

    /** Ticks left on the headless timer. Only meaningful when {@link #isHeadless}. */
    public static int headless(Player player) {
        return player.getData(ModAttachments.HEADLESS);
    }

    public static void remove(ServerPlayer player, Limb limb) {
        // Setting a bit that is already set changes nothing, except that removing the head again
        // restarts its timer at HEADLESS_TICKS: 1200 ticks, one minute.
        player.setData(ModAttachments.MISSING_LIMBS, missing(player) | limb.bit);
        if (limb == Limb.HEAD) {
            player.setData(ModAttachments.HEADLESS, HEADLESS_TICKS);
        }
        // Push the change to clients.
        Organs.sync(player);
    }

    /** Reattaches a limb; the head goes through {@link #restoreHead}. */
    public static void restore(ServerPlayer player, Limb limb) {
        if (limb == Limb.HEAD) {
            restoreHead(player);
            return;
        }
        // The head never reaches this line, so its bit is never cleared without zeroing its timer
        // too.
        player.setData(ModAttachments.MISSING_LIMBS, missing(player) & ~limb.bit);
        Organs.sync(player);
    }

    /** Clears the head bit and its timer together. */
    public static void restoreHead(ServerPlayer player) {
        player.setData(ModAttachments.MISSING_LIMBS, missing(player) & ~Limb.HEAD.bit);
        // Zeroing the timer together with the bit keeps the two in step.
        player.setData(ModAttachments.HEADLESS, 0);
        Organs.sync(player);
    }

}
