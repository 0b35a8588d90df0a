/*
 * Runs /vigil commands on the shared test server and checks Vigil entities, their eyes and globes,
 * grudges and the clock. Each test uses its own spot, so Vigils from one test stay outside the
 * others' 64-block search box. The AfterEach step clears the Vigils. vigilAt teleports, faces +Z,
 * spawns and returns the first Vigil found. One test swaps standard output for a buffer to catch a
 * message the game prints while ticking.
 */
package com.pelnovex.binding.cult.great.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VigilCommandTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static List<VigilEntity> vigilsNear(double x, double z) {
        // The box reaches 64 blocks each way horizontally and runs from y -80 to 0, spanning the
        // ground at y -60.
        return level().getEntitiesOfClass(VigilEntity.class, new AABB(x - 64, -80, z - 64, x + 64, 0, z + 64));
    }

    /** Stands the player at x z looking toward +Z and sets a Vigil down ahead; returns it. */
    private static VigilEntity vigilAt(double x, double z) {
        // Yaw 0 and pitch 0 face the player level toward +Z, so "ahead" means a higher block z.
        TestServer.run("tp " + x + " -60 " + z);
        TestServer.get().player().setYRot(0);
        TestServer.get().player().setXRot(0);
        TestServer.run("/vigil spawn");
        return vigilsNear(x, z).get(0);
    }

    @AfterEach
    void clear() {
        TestServer.run("/vigil clear");
        TestServer.tick(1);
    }

    @Test
    void spawnSetsAVigilDownTenBlocksAhead() {
        // From z 7400.5 facing +Z, ten blocks ahead is block z 7410, as both the reply and the
        // entity's position must show.
        assertTrue(TestServer.run("tp 7000.5 -60 7400.5").length() > 0);
        TestServer.get().player().setYRot(0);
        TestServer.get().player().setXRot(0);
        assertTrue(TestServer.run("/vigil spawn").contains("a Vigil at 7000, -60, 7410"));
        List<VigilEntity> made = vigilsNear(7000, 7400);
        assertEquals(1, made.size());
        assertEquals(7410, made.get(0).blockPosition().getZ());
    }

    @Test
    void encounterBringsNightAndAVigilFromTheNearestWatchfulCamp() {
        TestServer.run("tp 8600.5 -60 7400.5");
        TestServer.get().player().setYRot(0);
        TestServer.run("/camp build watchful");
        // The 25 ticks give the watchful camp time to be in place before the encounter looks for
        // it. The Vigil is sought around z 7420.
        TestServer.tick(25);
        String said = TestServer.run("/vigil encounter");
        assertTrue(said.contains("a Vigil at"), said);
        assertTrue(VigilSpawner.night(level()));
        assertFalse(vigilsNear(8600, 7420).isEmpty());
        TestServer.run("/cult peace");
    }

    @Test
    void grudgeSendsAVigilBearingAGrudgeAgainstThePlayer() {
        TestServer.run("tp 7100.5 -60 7400.5");
        TestServer.tick(1);
        // The reply must say the Vigil comes for the player, and the one Vigil spawned near the
        // player must hold that player's UUID as its grudge.
        String said = TestServer.run("/vigil grudge");
        assertTrue(said.contains("come for Dev"), said);
        List<VigilEntity> made = vigilsNear(7100, 7400);
        assertEquals(1, made.size());
        assertEquals(TestServer.get().player().getUUID(), made.get(0).grudge());
    }

    @Test
    void lookReportsWhyNoneComesAndTheGrudgesOwed() {
        TestServer.run("tp 7150.5 -60 7400.5");
        TestServer.run("/vigil dawn");
        String said = TestServer.run("/vigil look");
        assertTrue(said.contains("not night"), said);
        assertTrue(said.contains("grudges owed to Dev:"), said);
        // The report gives the night number for the current day time, so the test works it out
        // with the same VigilGrudges.night call.
        assertTrue(said.contains("(tonight is night " + VigilGrudges.night(level().getDayTime()) + ")"), said);
        assertTrue(vigilsNear(7150, 7400).isEmpty());
    }

    @Test
    void aVigilThatStoodWatchWakesAndCallsTheWatchfulWhenItNoticesThePlayer() {
        vigilAt(7600.5, 7400.5);
        // Out of its notice while it stands watch a while, then back before it.
        TestServer.run("tp 7600.5 -60 7300.5");
        // At z 7300 the player is about 110 blocks from the Vigil at z 7410; moving back to z 7400
        // puts the player about 10 blocks before it.
        TestServer.tick(100);
        TestServer.run("tp 7600.5 -60 7400.5");
        // The wake message reaches standard output as its untranslated key, so output goes to a
        // buffer for the 20 ticks. The finally block restores it even if a tick throws.
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true, StandardCharsets.UTF_8));
        try {
            TestServer.tick(20);
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString(StandardCharsets.UTF_8).contains("message.binding.vigil.wakes"));
    }

    @Test
    void infoDescribesEachVigilNear() {
        VigilEntity vigil = vigilAt(7200.5, 7400.5);
        String said = TestServer.run("/vigil info");
        assertTrue(said.contains("Vigil at " + vigil.blockPosition().toShortString()), said);
        assertTrue(said.contains("hp " + (int) vigil.getHealth()), said);
    }

    @Test
    void actForcesTheMoveOnTheNearestVigil() {
        VigilEntity vigil = vigilAt(7250.5, 7400.5);
        assertTrue(TestServer.run("/vigil act gaze").contains("the Vigil: gaze"));
        assertEquals(VigilMotion.GAZE, vigil.action());
        assertEquals(TestServer.get().player(), vigil.gazeTarget());
    }

    @Test
    void eyesPutsThatManyOutAndAllOfThemBlindIt() {
        VigilEntity vigil = vigilAt(7300.5, 7400.5);
        TestServer.run("/vigil eyes 2");
        // eyesOut is a bitmask with one bit per eye put out. A further blindAt - 2 on top of the
        // two already out brings the count to blindAt.
        assertEquals(2, Integer.bitCount(vigil.eyesOut()));
        assertFalse(vigil.isBlind());
        TestServer.run("/vigil eyes " + (vigil.blindAt() - 2));
        assertTrue(vigil.isBlind());
    }

    @Test
    void popLosesOneOfItsGlobes() {
        VigilEntity vigil = vigilAt(7350.5, 7400.5);
        // globesHome is a bitmask of globes still in place, so a pop must clear exactly one bit.
        int before = Integer.bitCount(vigil.globesHome());
        assertTrue(TestServer.run("/vigil pop").contains("a globe popped"));
        assertEquals(before - 1, Integer.bitCount(vigil.globesHome()));
    }

    @Test
    void strikeHasThePlayerHitIt() {
        VigilEntity vigil = vigilAt(7400.5, 7400.5);
        TestServer.tick(20);
        float before = vigil.getHealth();
        TestServer.run("/vigil strike Dev robe");
        // Health is read after the spawn has settled, so only the strike can lower it.
        assertTrue(vigil.getHealth() < before);
    }

    @Test
    void dawnMovesTheClockToTheNextMorning() {
        // For example, dayTime 13000 is day 0, so dawn must set it to 25000 and leave it not
        // night.
        long day = level().getDayTime() / 24000L;
        TestServer.run("/vigil dawn");
        assertEquals((day + 1) * 24000L + 1000L, level().getDayTime());
        assertFalse(VigilSpawner.night(level()));
    }

    @Test
    void clearFoldsAwayEveryVigilNear() {
        vigilAt(7500.5, 7400.5);
        assertTrue(TestServer.run("/vigil clear").contains("1 gone"));
        TestServer.tick(1);
        // A cleared Vigil may still be found, but only if it is removed or isInside reports true.
        assertTrue(vigilsNear(7500, 7400).stream().allMatch(v -> v.isRemoved() || v.isInside()));
    }

    @Test
    void logSwitchesBlowLoggingOnAndOff() {
        // logBlows is static, so toggling it twice restores the value later tests see.
        boolean was = VigilEntity.logBlows;
        TestServer.run("/vigil log");
        assertNotEquals(was, VigilEntity.logBlows);
        TestServer.run("/vigil log");
        assertEquals(was, VigilEntity.logBlows);
    }

    @Test
    void commandsOnAVigilRefuseWhenNoneIsNearAndUnknownMovesAreNamed() {
        // Nothing stands near 8800, 8800. Acting commands reach 32 blocks and info reaches 64;
        // strike measures from the named player.
        TestServer.run("tp 8800.5 -60 8800.5");
        assertTrue(TestServer.run("/vigil act gaze").contains("no Vigil within 32"));
        assertTrue(TestServer.run("/vigil eyes 1").contains("no Vigil within 32"));
        assertTrue(TestServer.run("/vigil pop").contains("no Vigil within 32"));
        assertTrue(TestServer.run("/vigil info").contains("no Vigil within 64"));
        assertTrue(TestServer.run("/vigil strike Dev mask").contains("no Vigil within 32 of Dev"));
        vigilAt(7550.5, 7400.5);
        assertTrue(TestServer.run("/vigil act dance").contains("unknown: dance"));
        // The eyes argument is capped at 12, so the command parser rejects 13 before the command
        // runs.
        assertTrue(TestServer.run("/vigil eyes 13").contains("Integer must not be more than 12"));
    }
}
