package com.pelnovex.binding.servant;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Game-bus listeners for the Servant, registered as an instance from
 * {@link ServantSetup#registerEvents}.
 */
public class ServantEvents {
    // An owner's Eyeling follows them after a dimension change and after respawning.
    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server players are handled, so client-side copies of the event do nothing.
        if (event.getEntity() instanceof ServerPlayer player) {
            EyelingEntity.comeAfter(player);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // After a respawn the player is a new entity, so the Eyeling is called to them again.
            EyelingEntity.comeAfter(player);
        }
    }

    // A player riding their own Voidwing takes no suffocation damage; nothing else is cancelled.
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        // All four conditions must hold. A player riding someone else's Voidwing still takes wall
        // damage.
        if (event.getEntity() instanceof Player rider
                && rider.getVehicle() instanceof VoidwingEntity wing
                && wing.isOwnedBy(rider)
                && event.getSource().is(DamageTypes.IN_WALL)) {
            event.setCanceled(true);
        }
    }
}
