/*
 * Checks how items and blocks behave when used by hand inside copy 0 of the Whorl: a Door socket
 * with the right and the wrong token, the vent's lifting column, placing and breaking a block, and
 * a teleport down into the Round. Every test enters copy 0 through enterCopyZero, which lays the
 * copy first if it has no record or is closed, and the AfterEach sends the player home. Tests that
 * turn the guard off set it on again in a finally block, so a failed assertion still leaves the
 * guard on for later tests.
 */
package com.pelnovex.binding.backofsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.oldone.OldOneItems;
import com.pelnovex.binding.oldone.dreamer.DreamerItems;
import com.pelnovex.binding.oldone.oldest.OldestFights;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WhorlItemsTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static ServerLevel realm() {
        return TestServer.get().server().getLevel(BackOfSky.LEVEL);
    }

    private static DoorSocketBlock.State state(BlockPos pos) {
        return realm().getBlockState(pos).getValue(DoorSocketBlock.STATE);
    }

    private static void until(java.util.function.BooleanSupplier done) {
        // The same wait as in WhorlCommandTest: up to 1500 ticks with 10 ms sleeps, returning
        // quietly on timeout.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            TestServer.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lays copy 0 if it isn't up and sets the player down in it. */
    private static void enterCopyZero() {
        WhorlCopies.Copy copy = WhorlCopies.get(TestServer.get().server()).get(0);
        if (copy == null || copy.state() == WhorlCopies.State.CLOSED) {
            TestServer.run("/whorl build");
            until(() -> !WhorlBuilder.building(0));
        }
        // Runs enter even when the player is already inside the copy, unlike inCopy in
        // WhorlCommandTest.
        TestServer.run("/whorl enter");
        TestServer.tick(2);
    }

    @AfterEach
    void home() {
        if (BackOfSky.isRealm(player().level())) {
            TestServer.run("/whorl home");
        }
    }

    @Test
    void aSocketTakesItsOwnTokenByHandRefusesAnotherAndGivesItBackToTheEmptyHand() {
        enterCopyZero();
        // A fight with the Old One makes the sockets refuse tokens, so any fight is withdrawn and
        // waited out before the socket is used.
        if (OldestFights.fighting(realm(), 0)) {
            TestServer.run("/oldone oldest withdraw");
            until(() -> !OldestFights.fighting(realm(), 0));
        }
        // With the guard off and the Door reset, the socket's own token check alone decides what
        // happens.
        TestServer.run("/whorl gauntlet guard off");
        TestServer.run("/whorl door reset");
        BlockPos globe = ThreefoldDoor.socket(0, 0);
        // Turns the socket's position into text for the useon verb.
        String at = globe.getX() + " " + globe.getY() + " " + globe.getZ();
        try {
            TestServer.run("give binding:sleeping_pearl");
            // The sleeping pearl is not seat 0's token, so the socket stays empty and the pearl
            // stays in hand.
            TestServer.run("useon " + at);
            assertEquals(DoorSocketBlock.State.EMPTY, state(globe));
            assertTrue(player().getMainHandItem().is(DreamerItems.SLEEPING_PEARL.get()));
            // Clearing the inventory empties the main hand, so the globe given next is the item
            // held.
            player().getInventory().clearContent();
            TestServer.run("give binding:iridescent_globe");
            TestServer.run("useon " + at);
            assertEquals(DoorSocketBlock.State.FILLED, state(globe));
            assertTrue(player().getMainHandItem().isEmpty());
            // Using the filled socket with an empty hand takes the globe back, leaving one in the
            // inventory.
            TestServer.run("useon " + at);
            assertEquals(DoorSocketBlock.State.EMPTY, state(globe));
            assertEquals(1, player().getInventory().countItem(OldOneItems.IRIDESCENT_GLOBE.get()));
        } finally {
            TestServer.run("/whorl door reset");
            TestServer.run("/whorl gauntlet guard on");
        }
    }

    @Test
    void theVentsColumnLiftsThePlayerStandingInItAndStepOutGivesASlowFall() {
        enterCopyZero();
        // The vent lies past the first guardian's veil: with the guard on, the gauntlet's check
        // (every tenth player tick) would turn the player back inside the column.
        TestServer.run("/whorl gauntlet guard off");
        try {
            BlockPos c = WhorlLayout.centre(0);
            // Adding 0.5 puts the player at the middle of the vent's block, and the tp sets their
            // feet one block above VENT_Y.
            double x = c.getX() + WhorlShape.VENT_X + 0.5;
            double z = c.getZ() + WhorlShape.VENT_Z + 0.5;
            TestServer.run("tp " + x + " " + (WhorlShape.VENT_Y + 1) + " " + z);
            TestServer.tick(3);
            // Three ticks in the column give Levitation at amplifier 3.
            assertEquals(3, player().getEffect(MobEffects.LEVITATION).getAmplifier());
            // Four blocks along x is outside the column; one tick after stepping out, the player
            // has Slow Falling.
            TestServer.run("tp " + (x + 4) + " " + (WhorlShape.VENT_Y + 1) + " " + z);
            TestServer.tick(1);
            assertTrue(player().hasEffect(MobEffects.SLOW_FALLING));
        } finally {
            TestServer.run("/whorl gauntlet guard on");
        }
    }

    @Test
    void aBlockPlacedInTheCopyBreaksAgain() {
        enterCopyZero();
        TestServer.run("/whorl goto brim");
        // The assertion expects the planks one block above the clicked block at y 211.
        BlockPos placed = new BlockPos(1026, 212, 917);
        TestServer.run("give minecraft:oak_planks");
        TestServer.run("useon 1026 211 917");
        assertTrue(realm().getBlockState(placed).is(Blocks.OAK_PLANKS));
        TestServer.run("break 1026 212 917");
        // Sixty ticks of the break verb's mining clear the planks, so blocks placed in the copy
        // can be broken again.
        TestServer.tick(60);
        assertTrue(realm().getBlockState(placed).isAir());
    }

    @Test
    void aTpDownIntoTheRoundIsNoFall() {
        enterCopyZero();
        TestServer.run("/whorl goto brim");
        // two blocks over the Round's floor, far below the Brim
        TestServer.run("tp 1024.5 66 994.5");
        TestServer.tick(20);
        // After 20 ticks the player stands at y 64, two blocks below the tp, with z unchanged, so
        // the drop left them where they were sent.
        assertEquals(64, player().getY(), 0.01);
        assertEquals(994.5, player().getZ(), 0.01);
    }
}
