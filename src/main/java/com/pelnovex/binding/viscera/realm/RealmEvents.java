/*
 * Server-side handlers for the realm; they route game events to VisceraHandler, VisceraHearts,
 * GreatPits and AbyssKeep. The handlers are instance methods marked @SubscribeEvent, so an
 * instance has to be registered on the bus. A kept death passes through three handlers in order:
 * onDeath notes where each stack sat, onDrops has the drops held, and onRespawn gives them back,
 * or onLogIn does if the player returns alive with items still waiting. Hearts are started on
 * arrival or login and forgotten on death, departure or logout. onServerStopped empties the static
 * state of all three helpers.
 */
package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.heart.VisceraHearts;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The realm's handlers on the server side.
 */
public final class RealmEvents {
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the tick's work (Post), not once per player.
        VisceraHandler.tickSwallowed();
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Dead players are skipped, so nothing here runs between death and respawn.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        if (VisceraHandler.isIn(player)) {
            if (!player.isSpectator()) VisceraHearts.tick(player);
            VisceraHandler.abyss(player);
        } else if (player.tickCount % 20 == 0) {
            // Outside the Viscera this runs every 20th tick of each player's own tickCount. A pit
            // only breathes in the first 20 ticks of its 200-tick period, so checks 20 ticks apart
            // land exactly once in each breath window.
            GreatPits.tick(player);
        }
    }

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        // A fall onto a gullet swallows instead of hurting.
        BlockPos feet = entity.blockPosition();
        // This applies to any living entity, not only players. The gullet has no collision, so the
        // feet may be inside it, or in the block just above it.
        if (level.getBlockState(feet).is(RealmBlocks.GULLET.get())
                || level.getBlockState(feet.below()).is(RealmBlocks.GULLET.get())) {
            event.setCanceled(true);
            VisceraHandler.swallow(entity);
        }
    }

    /** At LOWEST, so it runs after the other handlers. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A listener that does not ask for cancelled events never sees a cancelled death. So slots
        // are noted only for deaths that go ahead, and before the drops event has emptied the
        // inventory.
        AbyssKeep.noteSlots(player, event.getSource());
        if (VisceraHandler.isIn(player)) VisceraHearts.forget(player);
    }

    /** Holds the drops of a kept death. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // takeDrops clears and cancels a kept death's drops. At LOWEST, the handlers at higher
        // priorities have already seen them.
        AbyssKeep.takeDrops(player, event);
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // giveBack removes the waiting entry before placing items, so a later call on login finds
        // nothing to give twice.
        if (event.getEntity() instanceof ServerPlayer player) AbyssKeep.giveBack(player);
    }

    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Drops the in-memory death record, so it does not outlive the player's session.
        AbyssKeep.forget(player.getUUID());
        if (VisceraHandler.isIn(player)) VisceraHearts.forget(player);
    }

    @SubscribeEvent
    public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (VisceraHandler.isIn(player)) VisceraHearts.arrived(player);
        // Whatever still waits from an earlier death goes to a living player now.
        if (player.isAlive() && AbyssKeep.waiting(player)) AbyssKeep.giveBack(player);
    }

    /**
     * Tracks arrivals in and departures from the Viscera, except for moves
     * {@link VisceraHandler#isMoving} reports.
     */
    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (VisceraHandler.isMoving(player)) return;
        // Leaving forgets the player's hearts and arriving starts them, the same calls onLogOut
        // and onLogIn make.
        if (event.getFrom() == ModDimensions.VISCERA) VisceraHearts.forget(player);
        if (event.getTo() == ModDimensions.VISCERA) VisceraHearts.arrived(player);
    }

    /** No portal opens in the Viscera. */
    @SubscribeEvent
    public void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        // The pattern match also passes over a level accessor that is not a Level.
        if (event.getLevel() instanceof Level level && level.dimension() == ModDimensions.VISCERA) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // These static maps would otherwise carry over into the next server started in the same
        // process.
        VisceraHandler.clear();
        GreatPits.clear();
        AbyssKeep.clear();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        VisceraCommand.register(event);
    }
}
