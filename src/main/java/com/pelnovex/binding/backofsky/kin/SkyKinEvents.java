/*
 * Game-bus handlers that keep the sky kin's special state consistent with vanilla events. They
 * block a player leaving a welter that refuses to let go, and make a held entity use up air. They
 * also release players when they log out, change dimension or the server stops, and clear static
 * tables once the server has stopped. Their last job is cancelling drops from kin that belong to a
 * fight.
 */
package com.pelnovex.binding.backofsky.kin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class SkyKinEvents {
    /**
     * Air taken per tick from an entity held inside a welter while it still has air.
     */
    private static final int AIR_GOES = 3;

    @SubscribeEvent
    public void onMount(EntityMountEvent event) {
        // Only server-side dismounts are checked, and mounting is never blocked here.
        if (event.getLevel().isClientSide || !event.isDismounting()) {
            return;
        }
        if (event.getEntityMounting() instanceof Player player
                && WelterEntity.refusesToLet(player, event.getEntityBeingMounted())) {
            // Cancelling the dismount keeps the player riding the welter.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBreathe(LivingBreatheEvent event) {
        // Only welters that are currently holding someone stop breathing. A rider of an empty
        // welter breathes normally.
        if (event.getEntity().getVehicle() instanceof WelterEntity welter && welter.holdsSomeone()) {
            event.setCanBreathe(false);
            // With 300 air the supply empties in 100 ticks at 3 per tick. From 0 onward it drops
            // by 1 per tick.
            event.setConsumeAirAmount(event.getEntity().getAirSupply() > 0 ? AIR_GOES : 1);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The hold is released on logout, so a welter does not keep a player who has left.
        WelterEntity.letGo(event.getEntity());
    }

    @SubscribeEvent
    public void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof Player player) {
            // Only players are released; other entities changing dimension are left alone.
            WelterEntity.letGo(player);
        }
    }

    @SubscribeEvent
    public void onStopping(ServerStoppingEvent event) {
        // Every hold is released while the server is still running, before levels are saved.
        WelterEntity.letEveryoneGo();
    }

    @SubscribeEvent
    public void onStopped(ServerStoppedEvent event) {
        // These static tables outlive the server in the same process, so they are cleared to let
        // the next server start empty.
        ChanterEntity.forgetAllNotes();
        SkyKinSpawner.forgetAll();
    }

    /**
     * HIGHEST priority cancels the drops before handlers of lower priority see them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof SkyKinEntity kin)) {
            return;
        }
        // kin tied to a fight, and chanters in state 5, drop nothing
        boolean fights = kin.fightId() != null;
        // The && binds tighter than ||, so this reads as "tied to a fight, or a chanter in state
        // 5".
        if (fights || event.getEntity() instanceof ChanterEntity chanter
                && chanter.state() == 5) {
            event.setCanceled(true);
        }
    }
}
