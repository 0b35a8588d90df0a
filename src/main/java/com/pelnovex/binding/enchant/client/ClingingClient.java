/*
 * On each client player tick, gives the local player a minimum upward speed while sneaking into a
 * wall with Clinging boots. It does nothing while the player is flying, riding, on a climbable
 * block or in water, or where Armour.clingsHere rejects the level. A quiet spider step plays every
 * fifth tick while climbing.
 */
package com.pelnovex.binding.enchant.client;

import com.pelnovex.binding.enchant.Armour;
import com.pelnovex.binding.enchant.Eldritch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-side Clinging: sneaking against a wall with Clinging boots climbs it.
 */
public final class ClingingClient {

    /** Minimum upward speed per tick while clinging. */
    private static final double CLIMB = 0.15;

    private ClingingClient() {}

    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        // Other LocalPlayer instances are ignored; only the player this client controls climbs.
        if (player != Minecraft.getInstance().player) return;

        if (!player.isShiftKeyDown() || !player.horizontalCollision || player.getAbilities().flying
                || player.isPassenger() || player.onClimbable() || player.isInWater()
                || Eldritch.CLINGING.level(player, EquipmentSlot.FEET) <= 0) return;
        if (!Armour.clingsHere(player.level())) return;

        Vec3 motion = player.getDeltaMovement();
        // Taking the maximum keeps faster upward motion: a jump at 0.42 stays 0.42, while a fall
        // at -0.3 becomes 0.15.
        player.setDeltaMovement(motion.x, Math.max(motion.y, CLIMB), motion.z);

        if (player.tickCount % 5 == 0)
            player.playSound(SoundEvents.SPIDER_STEP, 0.25F, 1.4F);
    }
}
