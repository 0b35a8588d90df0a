/*
 * On each server player's post-tick, a living player in bile is passed to BileBlock.burn and one
 * in plasma to PlasmaBlock.soothe; both can happen on the same tick.
 */
package com.pelnovex.binding.viscera.flesh;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game-bus handlers for Viscera.
 */
public final class FleshEvents {

    private FleshEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }

        if (player.isInFluidType(VisceraFluids.BILE_TYPE.value())) {
            BileBlock.burn(player);
        }
        if (player.isInFluidType(VisceraFluids.PLASMA_TYPE.value())) {
            PlasmaBlock.soothe(player);
        }
    }
}
