/*
 * Gives a player a transient +1 creative-flight modifier while they are held and removes it on
 * release. Both hold and free end in grounded, which resets the connection's floating flag and
 * above-ground tick count through a mixin accessor. marked reports whether the modifier is
 * present.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.mixin.ServerGamePacketListenerImplAccessor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * Marks a player held in the wyrm's coil with a transient creative-flight modifier.
 */
final class HeldInCoil {
    private HeldInCoil() {
    }

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("binding",
            "held_in_coil");

    static void hold(ServerPlayer player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // The hasModifier check makes repeated hold calls add the modifier only once.
        if (flight != null && !flight.hasModifier(ID)) {
            flight.addTransientModifier(new AttributeModifier(ID, 1, AttributeModifier.Operation.ADD_VALUE));
        }
        grounded(player);
    }

    static void free(ServerPlayer player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // Removal is attempted whether or not the modifier is present.
        if (flight != null) flight.removeModifier(ID);
        grounded(player);
    }

    /**
     * Resets the server's floating state and above-ground tick counter for the player's
     * connection.
     */
    private static void grounded(ServerPlayer player) {
        // Skipped when the connection does not implement the accessor, leaving its counters
        // unchanged.
        if (player.connection instanceof ServerGamePacketListenerImplAccessor listener) {
            listener.binding$setClientIsFloating(false);
            listener.binding$setAboveGroundTickCount(0);
        }
    }

    static boolean marked(ServerPlayer player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        return flight != null && flight.hasModifier(ID);
    }
}
