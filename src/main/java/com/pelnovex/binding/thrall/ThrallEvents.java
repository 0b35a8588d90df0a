/*
 * Event handlers for the thrall feature. An entity click with the command staff becomes an order
 * aimed at that creature. A click with a corpse brain on a grown, non-trading villager tries to
 * enthrall it. The player tick and logout hooks keep any chest pick moving and end it when the
 * player leaves. Command registration is passed on to ThrallCommand.
 */
package com.pelnovex.binding.thrall;

import com.pelnovex.binding.corpse.CorpseItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ThrallEvents {

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        var stack = event.getItemStack();
        var player = event.getEntity();
        // The staff's onItemUseFirst only sees block clicks, so entity clicks are handled here.
        if (stack.is(ThrallItems.COMMAND_STAFF.get())) {
            // armor stands are never pointed at
            if (!(event.getTarget() instanceof LivingEntity target) || target instanceof ArmorStand) {
                return;
            }
            // Only the server gives the order, but both sides cancel the interaction below so the
            // target's own interaction never runs.
            if (player instanceof ServerPlayer sp) {
                Thralls.pointAtCreature(sp, target, sp.isSecondaryUseActive());
            }
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        } else if (stack.is(CorpseItems.BRAIN.get()) && event.getTarget() instanceof Villager villager) {
            if (villager.isBaby()) {
                // a baby villager is too young — say so, and let the interaction fall through
                if (player instanceof ServerPlayer) {
                    player.displayClientMessage(Component.translatable("message.binding.thrall.too_young"), true);
                }
                return;
            }
            // A villager already trading is left alone, and the interaction is not canceled.
            if (villager.isTrading()) {
                return;
            }
            // One brain is used only when enthralling succeeds. consume does not shrink the stack
            // for a player with infinite materials, such as in creative.
            if (player instanceof ServerPlayer sp && Thralls.enthrall(sp, villager, stack)) {
                stack.consume(1, sp);
            }
            // The click is canceled even when enthralling fails, so clicking with a brain never
            // opens the trade screen.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Runs after each server-side player tick to advance any chest pick in progress.
            Thralls.tickPick(sp);
        }
    }

    @SubscribeEvent
    public void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends the leaving player's chest pick so no pick state is left behind for them.
        Thralls.endPick(event.getEntity());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        ThrallCommand.register(event);
    }
}
