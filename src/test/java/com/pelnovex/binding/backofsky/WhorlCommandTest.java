/*
 * Lays copy 0 of the Whorl once before all tests, then drives the /whorl subcommands as the shared
 * player and checks both the printed replies and the realm's block states and copy records. JUnit
 * does not promise an order for the tests, so each test that needs the player inside copy 0 calls
 * inCopy. inCopy lays the copy again if it is missing or closed and then enters it. Door tests
 * reset the Door before using it, and after the class the player is sent home so later classes
 * start outside the realm.
 */
package com.pelnovex.binding.backofsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.oldone.oldest.OldestFights;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One copy of the Whorl is laid for the whole class: it is costly to work out and lay. */
class WhorlCommandTest {
    /**
     * The reply to the /whorl build run in layCopyZero, kept so the first test can check it long
     * after the build has finished.
     */
    private static String built;

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static ServerLevel realm() {
        return TestServer.get().server().getLevel(BackOfSky.LEVEL);
    }

    private static WhorlCopies.Copy copy() {
        return WhorlCopies.get(TestServer.get().server()).get(0);
    }

    /** Ticks, giving the work done off the server thread time to arrive, until the condition holds. */
    private static void until(java.util.function.BooleanSupplier done) {
        // Runs at most 1500 rounds of one tick and a 10 ms sleep, about 15 seconds of wall time;
        // on timeout it returns quietly and the caller's next assertion fails instead.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            TestServer.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it, and the loop carries on.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Puts the player in copy 0 (if not there already). */
    private static void inCopy() {
        // Enters only when the player is outside the realm or stands in some other copy, so
        // calling it again from inside copy 0 does nothing.
        if (!BackOfSky.isRealm(player().level()) || WhorlLayout.copyAt(player().blockPosition()) != 0) {
            // A missing or closed copy can't be entered, so it is laid again and the build waited
            // out first.
            if (copy() == null || copy().state() == WhorlCopies.State.CLOSED) {
                TestServer.run("/whorl build");
                until(() -> !WhorlBuilder.building(0));
            }
            TestServer.run("/whorl enter");
            // Two ticks let the move land before the test reads the player's level or position, as
            // in the enter test.
            TestServer.tick(2);
        }
    }

    private static DoorSocketBlock.State socket(int seat) {
        // Reads the STATE of the socket at the given seat, 0 to 2, of copy 0's Door.
        BlockState s = realm().getBlockState(ThreefoldDoor.socket(0, seat));
        return s.getValue(DoorSocketBlock.STATE);
    }

    @BeforeAll
    static void layCopyZero() {
        built = TestServer.run("/whorl build");
        until(() -> !WhorlBuilder.building(0));
    }

    @AfterAll
    static void home() {
        // Sends the player home only when they are still in the realm.
        if (BackOfSky.isRealm(player().level())) {
            TestServer.run("/whorl home");
            TestServer.tick(2);
        }
    }

    @Test
    void buildLaysACopyWithItsDoorAndReportSaysHowItWent() {
        assertTrue(built.startsWith("Laying copy 0"), built);
        assertNotNull(copy());
        assertTrue(realm().getBlockState(ThreefoldDoor.socket(0, 1)).getBlock() instanceof DoorSocketBlock);
        assertTrue(TestServer.run("/whorl report").contains("copy 0: 272184 blocks"));
    }

    @Test
    void enterSetsThePlayerDownInTheCopyAndHomeTakesThemBack() {
        // Starts from outside the realm whatever an earlier test left, so enter is tested coming
        // from the overworld.
        home();
        TestServer.run("/whorl enter");
        TestServer.tick(2);
        assertTrue(BackOfSky.isRealm(player().level()));
        assertEquals(0, WhorlLayout.copyAt(player().blockPosition()));
        TestServer.run("/whorl home");
        TestServer.tick(2);
        assertFalse(BackOfSky.isRealm(player().level()));
        // Copy 7 has never been built, so enter refuses and names the command that would build it.
        assertTrue(TestServer.run("/whorl enter 7").contains("copy 7 isn't built: /whorl build 7"));
    }

    @Test
    void copiesListsEachCopyAndItsState() {
        String said = TestServer.run("/whorl copies");
        assertTrue(said.contains("copy 0: " + copy().state() + ", Waylights lit "), said);
    }

    @Test
    void gotoTakesThePlayerToAPlaceOfTheCopy() {
        inCopy();
        assertTrue(TestServer.run("/whorl goto forecourt").contains("To the forecourt of copy 0"));
        Vec3 at = player().position();
        // The forecourt spot is 58 blocks along +z from the copy's centre, on block centres for x
        // and z, with the feet at y 64.05.
        assertEquals(WhorlLayout.centre(0).getX() + 0.5, at.x, 0.01);
        assertEquals(64.05, at.y, 0.01);
        assertEquals(WhorlLayout.centre(0).getZ() + 58.5, at.z, 0.01);
        // An unknown place is refused, and the reply names the places goto takes.
        assertTrue(TestServer.run("/whorl goto attic").contains("brim, nave, stair"));
    }

    @Test
    void waylightLightsThatWaylight() {
        inCopy();
        TestServer.run("/whorl waylight 2");
        assertTrue(copy().lit(2));
    }

    /** Shuts and empties the Door, with the guardians' rules on or off, then has the three tokens set in it. */
    private static void fillTheDoor(boolean guarded) {
        inCopy();
        // A Door that opened woke the Old One in the Round; the sockets take nothing while it fights.
        if (OldestFights.fighting(realm(), 0)) {
            TestServer.run("/oldone oldest withdraw");
            // Waits, up to the until limit, for the fight to end before the sockets are touched.
            until(() -> !OldestFights.fighting(realm(), 0));
        }
        // The order matters: the guard setting comes first, reset then empties and shuts the Door,
        // and only then does fill try to set the tokens.
        TestServer.run("/whorl gauntlet guard " + (guarded ? "on" : "off"));
        TestServer.run("/whorl door reset");
        TestServer.run("/whorl sockets fill");
    }

    @Test
    void socketsFillSetsTheThreeTokensOnlyOnceTheGuardiansAllowAndEmptyGivesThemBack() {
        // With the guardians on and none felled, fill sets nothing and all three sockets stay
        // empty.
        fillTheDoor(true);
        for (int i = 0; i < 3; i++) {
            assertEquals(DoorSocketBlock.State.EMPTY, socket(i));
        }
        fillTheDoor(false);
        for (int i = 0; i < 3; i++) {
            assertEquals(DoorSocketBlock.State.FILLED, socket(i));
        }
        // Empty takes the tokens back out of the filled sockets.
        TestServer.run("/whorl sockets empty");
        for (int i = 0; i < 3; i++) {
            assertEquals(DoorSocketBlock.State.EMPTY, socket(i));
        }
    }

    @Test
    void doorWinSpendsTheTokensAndResetMakesItWholeAgain() {
        fillTheDoor(false);
        // A won Door leaves its tokens SPENT in their sockets; only door reset brings them back to
        // EMPTY and shuts the Door.
        assertTrue(TestServer.run("/whorl door win").contains("Won: the tokens are spent"));
        for (int i = 0; i < 3; i++) {
            assertEquals(DoorSocketBlock.State.SPENT, socket(i));
        }
        TestServer.run("/whorl door reset");
        for (int i = 0; i < 3; i++) {
            assertEquals(DoorSocketBlock.State.EMPTY, socket(i));
        }
        assertFalse(copy().doorOpen());
    }

    @Test
    void doorLoseGivesBackWhatWasSet() {
        fillTheDoor(false);
        // Checks seat 0 to show the fill took hold before the loss is called.
        assertEquals(DoorSocketBlock.State.FILLED, socket(0));
        assertTrue(TestServer.run("/whorl door lose").contains("Lost: the Door gives back"));
        // The tokens come back once the Door has finished closing.
        until(() -> socket(2) == DoorSocketBlock.State.EMPTY);
        for (int i = 0; i < 3; i++) {
            assertEquals(DoorSocketBlock.State.EMPTY, socket(i));
        }
    }

    @Test
    void skySendsAnEventToTheCopyAndNamesTheKnownOnes() {
        inCopy();
        assertTrue(TestServer.run("/whorl sky heart").contains("Sky event heart sent to copy 0"));
        // An unknown event is refused, and the reply lists the known ones.
        assertTrue(TestServer.run("/whorl sky rain").contains("blink, stop, heart, song or turn"));
    }

    @Test
    void spotsListsTheCopysSpotsAndFillSetsThemDown() {
        inCopy();
        String said = TestServer.run("/whorl spots");
        int spots = WhorlTemplate.ready().plan().spots.size();
        // Counts only lines shaped like "3: kind at …", one per spot, and expects as many as the
        // template's plan holds.
        assertEquals(spots, said.lines().filter(l -> l.matches("\\d+: \\w+ at .*")).count(), said);
        said = TestServer.run("/whorl spots fill");
        assertTrue(said.startsWith("Filled "), said);
        // filled(0) shows the fill reached the copy's record, not just the reply.
        assertTrue(copy().filled(0));
    }

    @Test
    void surveyReportsTheLightOfEachSection() {
        inCopy();
        String said = TestServer.run("/whorl survey");
        // Retries up to five times, five ticks apart, while the reply says the sections aren't in
        // yet.
        for (int i = 0; i < 5 && said.contains("aren't in"); i++) {
            TestServer.tick(5);
            said = TestServer.run("/whorl survey");
        }
        assertTrue(said.contains("nave: "), said);
        assertTrue(said.contains("forecourt: "), said);
    }

    @Test
    void patchListsEachCopysVersionAndCheckComparesItWithThePlan() {
        inCopy();
        // The reply gives the copy's state and its version out of 2.
        assertTrue(TestServer.run("/whorl patch").contains("copy 0: " + copy().state() + ", version " + copy().version() + " of 2"));
        assertTrue(TestServer.run("/whorl patch check").contains(" 0 differ from the plan"));
        // Copy 9 has no record, so patch reports it as not in use.
        assertTrue(TestServer.run("/whorl patch 9").contains("copy 9 isn't in use"));
        // The diffs that a patch lays ship as data files of their own, and none is in this build.
        assertTrue(TestServer.run("/whorl patch 0").contains("no patch to lay (its file is missing"));
    }

    @Test
    void gauntletReportsGuardsFellsAndRehangsTheGuardians() {
        inCopy();
        assertTrue(TestServer.run("/whorl gauntlet").contains("copy 0: "));
        TestServer.run("/whorl gauntlet guard on");
        assertTrue(copy().guarded());
        // Fells guardian 1; 5 is not a guardian, so that reply lists 0, 1, 2 or all, and reset
        // then rehangs guardian 1.
        TestServer.run("/whorl gauntlet fall 1");
        assertTrue(copy().fallen(1));
        assertTrue(TestServer.run("/whorl gauntlet fall 5").contains("0, 1, 2 or all"));
        assertTrue(TestServer.run("/whorl gauntlet reset 1").contains("Guardian 1 of copy 0: "));
        TestServer.run("/whorl gauntlet guard off");
        assertFalse(copy().guarded());
        // With the guard off, fall is refused because the copy counts as laid without guardians;
        // the guard is switched back on for the tests that follow.
        assertTrue(TestServer.run("/whorl gauntlet fall 0").contains("copy 0 was laid without guardians"));
        TestServer.run("/whorl gauntlet guard on");
    }

    @Test
    void gauntletGotoTakesThePlayerToAGuardiansGround() {
        inCopy();
        TestServer.run("/whorl gauntlet goto 2");
        // The player's x and z must match the arena middle that Gauntlet computes for copy 0,
        // guardian 2; the height is not checked.
        Vec3 middle = Gauntlet.arenaMiddle(0, 2);
        assertEquals(middle.x, player().getX(), 0.01);
        assertEquals(middle.z, player().getZ(), 0.01);
    }

    @Test
    void closeSendsThePlayersHomeAndClosesTheCopy() {
        // A copy of its own (kept on record, not laid), so copy 0 stays for the other tests.
        TestServer.run("/oldone oldest goto 6");
        TestServer.run("/whorl gauntlet guard on");
        // The goto above must leave a record for copy 6, or the close below has nothing to close.
        WhorlCopies.Copy six = WhorlCopies.get(TestServer.get().server()).get(6);
        assertNotNull(six);
        assertTrue(TestServer.run("/whorl close 6").contains("Copy 6 closed"));
        TestServer.tick(2);
        // Two ticks after close, the copy reads CLOSED and the player, taken into copy 6 by the
        // goto, is outside the realm again.
        assertEquals(WhorlCopies.State.CLOSED, six.state());
        assertFalse(BackOfSky.isRealm(player().level()));
        // Copy 9 has no record at all, which close reports as no such copy.
        assertTrue(TestServer.run("/whorl close 9").contains("no such copy"));
    }
}
