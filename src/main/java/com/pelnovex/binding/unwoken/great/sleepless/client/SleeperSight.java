package com.pelnovex.binding.unwoken.great.sleepless.client;

import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * What the pinned eye lets its bearer see: living sleepers nearby are
 * revealed, outlined in their own colour, for as long as it is worn.
 */
public final class SleeperSight {

    /** Outline colour for revealed sleepers. */
    public static final int OUTLINE = 0xDAD6CB;

    /**
     * Refreshed once per client tick, so sees() reads last tick's value instead of checking worn
     * relics for every entity it is asked about.
     */
    private static boolean wearing;

    private SleeperSight() {
    }

    /** Track whether the local player wears a pinned eye. */
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer me = Minecraft.getInstance().player;
        wearing = me != null && RelicWear.wears(me, SleeplessItems.PINNED_EYE.get());
    }

    /** Whether the worn pinned eye reveals this entity: a living sleeper within 32 blocks. */
    public static boolean sees(Entity entity) {
        if (!wearing || !(entity instanceof LivingEntity living) || !living.isAlive()) return false;
        // An unwoken counts when its own sleep flag is set; any living entity counts while it is
        // sleeping.
        boolean abed = entity instanceof UnwokenEntity unwoken && unwoken.isAsleep() || living.isSleeping();
        if (!abed) return false;
        LocalPlayer me = Minecraft.getInstance().player;
        // 1024 is 32 squared, so this is the 32-block radius; the local player is never revealed
        // to itself.
        return me != null && entity != me && me.distanceToSqr(entity) < 1024.0;
    }
}
