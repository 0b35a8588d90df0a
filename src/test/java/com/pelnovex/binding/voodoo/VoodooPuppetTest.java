/*
 * Exercises the voodoo puppet. Each test teleports the TestServer player to a fixed spot, puts a
 * puppet built with VoodooPuppetItem.of (and usually charge) in the main hand, runs "use", and
 * reads effects, the charge flag and the damage value. A puppet marks a player by name and UUID.
 * The tests expect it to reach only an online player whose UUID matches. A successful prick clears
 * the charge and adds one point of damage, and a failed one changes nothing. The last test burns a
 * pricked puppet in lava and expects the curse it laid to lift and an advancement to be granted.
 */
package com.pelnovex.binding.voodoo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.item.VoodooPuppetItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

class VoodooPuppetTest {
    @Test
    void prickingAChargedPuppetLaysItsBindingOnTheMarkedPlayerAndSpendsTheCharge() {
        // The first three tests share this spot; the lava test uses its own coordinates a few
        // blocks away along x.
        TestServer.run("tp 10700 -60 10010");
        ServerPlayer player = TestServer.get().player();
        // The puppet marks the test player by their own name and UUID, so pricking it targets the
        // user themselves.
        player.setItemInHand(InteractionHand.MAIN_HAND, VoodooPuppetItem.charge(
                VoodooPuppetItem.of(player.getGameProfile().getName(), player.getUUID()), Bindings.SWIFTNESS, 1));
        TestServer.run("use");
        // A SWIFTNESS binding shows up on the target as the movement speed effect.
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertFalse(VoodooPuppetItem.isCharged(player.getMainHandItem()));
        // Damage goes from 0 to 1 on a successful prick.
        assertEquals(1, player.getMainHandItem().getDamageValue());
    }

    @Test
    void anUnchargedPuppetOrOneMarkingNoOnlinePlayerDoesNothing() {
        TestServer.run("tp 10700 -60 10010");
        ServerPlayer player = TestServer.get().player();
        // Uncharged but marking this player: use must not prick, so damage stays 0.
        player.setItemInHand(InteractionHand.MAIN_HAND, VoodooPuppetItem.of(player.getGameProfile().getName(), player.getUUID()));
        TestServer.run("use");
        assertEquals(0, player.getMainHandItem().getDamageValue());
        player.setItemInHand(InteractionHand.MAIN_HAND, VoodooPuppetItem.charge(
                VoodooPuppetItem.of("Nobody", UUID.randomUUID()), Bindings.SWIFTNESS, 1));
        TestServer.run("use");
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        // With no target found, the charge is kept and no damage is taken, so a failed prick costs
        // the holder nothing.
        assertTrue(VoodooPuppetItem.isCharged(player.getMainHandItem()));
        assertEquals(0, player.getMainHandItem().getDamageValue());
    }

    @Test
    void aPuppetMarkingAnOfflinePlayerDoesNotReachAnotherPlayerOfTheSameName() {
        TestServer.run("tp 10700 -60 10010");
        ServerPlayer player = TestServer.get().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, VoodooPuppetItem.charge(
                VoodooPuppetItem.of(player.getGameProfile().getName(), UUID.randomUUID()), Bindings.SWIFTNESS, 1));
        TestServer.run("use");
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertTrue(VoodooPuppetItem.isCharged(player.getMainHandItem()));
    }

    @Test
    void aPrickedPuppetThrownIntoLavaBurnsAndLiftsTheCurseItLaid() {
        TestServer.run("tp 10720.5 -60 10010.5");
        ServerPlayer player = TestServer.get().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, VoodooPuppetItem.charge(
                VoodooPuppetItem.of(player.getGameProfile().getName(), player.getUUID()), Bindings.SLUGGISH, 1));
        TestServer.run("use");
        // SLUGGISH is checked through Curses.has rather than as a mob effect, because this is the
        // curse the burning must lift.
        assertTrue(Curses.has(player, Bindings.SLUGGISH));
        // Fills a 5 by 5 layer at y -60 (x 10718 to 10722, z 10011 to 10015) with lava, beside the
        // player's block at x 10720, z 10010.
        TestServer.run("fill 10718 -60 10011 10722 -60 10015 minecraft:lava");
        // The assert below on an empty main hand shows that this throws the held, now pricked,
        // puppet out of the hand.
        TestServer.run("drop");
        // 40 ticks give the thrown item time to reach the lava and burn before anything is
        // checked.
        TestServer.tick(40);
        TestServer.run("fill 10718 -60 10011 10722 -60 10015 minecraft:air");
        // The lava is already cleared here; the curse was lifted by the burn during the ticks
        // above.
        assertFalse(Curses.has(player, Bindings.SLUGGISH));
        assertTrue(player.getMainHandItem().isEmpty());
        // Burning the puppet must also complete the binding:burn_puppet advancement for this
        // player.
        assertTrue(player.getAdvancements().getOrStartProgress(player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("binding", "burn_puppet"))).isDone());
    }
}
