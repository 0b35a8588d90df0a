/*
 * Tracks client-side readiness times and drives the leggings' mid-air jump. ready stores two game
 * times, and starReady compares one of them with the level clock for the local player. onInput
 * runs on each movement-input update and counts updates spent without support. On a fresh jump
 * press it sets the local upward speed and sends StarStepPayload to the server. onLogout resets
 * every field.
 */
package com.pelnovex.binding.spoils.client;

import com.pelnovex.binding.spoils.FirstdarkPowers;
import com.pelnovex.binding.spoils.StarStepPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FirstdarkClient {
    private static long startAt;
    private static long starAt;
    private static boolean jumpWasDown;
    private static boolean stepped;
    private static int airborne;

    private FirstdarkClient() {
    }

    public static void ready(long start, long star) {
        startAt = start;
        starAt = star;
    }

    public static long startAt() {
        return startAt;
    }

    /**
     * Other players always count as ready; only the local player's stored time gates this.
     */
    public static boolean starReady(Player player) {
        return player != Minecraft.getInstance().player || starAt <= player.level().getGameTime();
    }

    public static void onInput(MovementInputUpdateEvent event) {
        if (event.getEntity() instanceof LocalPlayer player) {
            boolean down = event.getInput().jumping;
            // This is a rising edge, so holding jump never fires a second step.
            boolean pressed = down && !jumpWasDown;
            // The previous key state is updated on every input, including on the ground, so a
            // press held through takeoff does not count mid-air.
            jumpWasDown = down;
            // Ground, water, lava, ladders, riding, creative flight and elytra all count as
            // support and reset the counter.
            if (!player.onGround() && !player.isInWater() && !player.isInLava() && !player.onClimbable() && !player.isPassenger() && !player.getAbilities().flying && !player.isFallFlying()) {
                ++airborne;
                // One mid-air jump per airtime, after a few ticks off the ground.
                if (pressed && !stepped && airborne >= 3 && !player.isSpectator() && FirstdarkPowers.wearing(player, ArmorItem.Type.LEGGINGS)) {
                    stepped = true;
                    Vec3 v = player.getDeltaMovement();
                    // Only vertical speed is replaced, with 0.62, and horizontal momentum is kept.
                    // Fall distance is reset so it is measured from the step.
                    player.setDeltaMovement(v.x, 0.62D, v.z);
                    player.resetFallDistance();
                    PacketDistributor.sendToServer(StarStepPayload.INSTANCE, new CustomPacketPayload[0]);
                }
            } else {
                // Any support re-arms the step.
                stepped = false;
                airborne = 0;
            }

        }
    }

    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        starAt = 0L;
        startAt = 0L;
        stepped = false;
        jumpWasDown = false;
        airborne = 0;
    }
}
