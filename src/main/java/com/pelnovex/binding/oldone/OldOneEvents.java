package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.yog.TwiceLived;
import com.pelnovex.binding.oldone.yog.YogGates;
import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Event-bus watchers for the Old Ones — leaving the End of Times and death clear the twice-
 * lived state; waiting rewards are delivered on respawn, at login and every so often.
 */
public class OldOneEvents {

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // getFrom matches only when leaving the End of Times, not when entering it.
        if (event.getEntity() instanceof ServerPlayer player && event.getFrom() == ModDimensions.END_OF_TIMES) {
            TwiceLived.clear(player);
        }
    }

    /**
     * LOWEST makes this run after other handlers. A death cancelled earlier never reaches it, so
     * the twice-lived state stays.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TwiceLived.clear(player);
        }
    }

    /** Delivers the player's rewards on respawn. */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            OldOneRewards.deliver(player);
        }
    }

    /** And at login. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            OldOneRewards.deliver(player);
        }
    }

    /** Every 100 ticks: delivers waiting rewards, and clears the twice-lived state once the
     *  player is out of the End of Times or no Gate within 200 blocks knows them. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // This fires once every 100 ticks, at tickCount 37, 137, 237 and so on.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 100 == 37) {
            if (OldOneRewards.waiting(player)) {
                OldOneRewards.deliver(player);
            }
            // The twice-lived check is skipped for the player's first 200 ticks, which covers the
            // first two passes.
            if (player.tickCount >= 200 && TwiceLived.on(player)) {
                if (player.level().dimension() != com.pelnovex.binding.registry.ModDimensions.END_OF_TIMES) {
                    TwiceLived.clear(player);
                } else if (com.pelnovex.binding.oldone.yog.YogGates.nearKnowing(player.level(),
                        player.position(), 200, player.getUUID()) == null) {
                    TwiceLived.clear(player);
                }
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The open Gates don't outlive the server that held them.
        YogGates.clear();
    }
}
