/*
 * Drives the /invasion admin command and checks the results against the server's InvasionData and
 * the player's Seen record. fresh() brings the player back to the overworld if a test left them
 * elsewhere, makes them invulnerable, and moves them to the test spot. tidy() ends every running
 * invasion and waits for each to leave the list. It then puts back difficulty, health and
 * vulnerability, and resets the Seen fields the tests touch. data() and seen() look the saved data
 * up again on each call, so assertions see the current record.
 */
package com.pelnovex.binding.invasion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InvasionCommandTest {
    private static final int X = 4800;
    private static final int Z = 4800;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            // The refusals test moves the player into ELDRITCH_DEEP; teleporting back first makes
            // the tp below land in the overworld.
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        // the invaders hit hard; the player must live through the waiting
        player.getAbilities().invulnerable = true;
        TestServer.run("tp " + X + " -60 " + Z);
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        for (Invasion going : data().all()) {
            // Ending puts an invasion into its ending state rather than removing it, so the loop
            // below waits for removal.
            going.end(player.server.overworld(), false, "test");
        }
        // Waits at most 100 rounds of 20 ticks, 2000 ticks in all, and stops as soon as the list
        // is empty.
        for (int i = 0; i < 100 && !data().all().isEmpty(); i++) {
            TestServer.tick(20);
        }
        player.getAbilities().invulnerable = false;
        player.server.setDifficulty(Difficulty.NORMAL, true);
        player.setHealth(player.getMaxHealth());
        InvasionData.Seen seen = seen();
        // Resets warning, rest, notice and withdrawal counts so that one test's Seen changes don't
        // reach the next test.
        seen.sought = -1;
        seen.restUntil = 0;
        java.util.Arrays.fill(seen.notice, 0);
        java.util.Arrays.fill(seen.withdrew, 0);
    }

    private InvasionData data() {
        return InvasionData.get(player.server);
    }

    private InvasionData.Seen seen() {
        return data().seen(player.getUUID());
    }

    @Test
    void beginRaisesOneNearThePlayer() {
        // The reply carries the new invasion's number after "began: #".
        assertTrue(TestServer.run("/invasion begin mire").contains("began: #"));
        List<Invasion> all = data().all();
        assertEquals(1, all.size());
        assertEquals(InvasionKind.MIRE, all.get(0).kind());
        assertTrue(all.get(0).describe(player.serverLevel()).contains("mire at "));
        // Asking for the nearest invasion within 45 of the player returns the very object that
        // begin created.
        assertSame(all.get(0), data().nearest(player.position(), 45));
    }

    @Test
    void statusDescribesEachInvasionAndTheCallersNotice() {
        TestServer.run("/invasion begin gate");
        Invasion going = data().all().get(0);
        String said = TestServer.run("/invasion status");
        assertTrue(said.contains(going.describe(player.serverLevel())), said);
        // Status also reports the caller's notice for each kind, including gate.
        assertTrue(said.contains("Dev: notice gate="), said);
    }

    @Test
    void endWithdrawsTheNearestAndTheSoughtKeepSomeNotice() {
        TestServer.run("/invasion begin gate");
        Invasion going = data().all().get(0);
        TestServer.run("/invasion notice Dev gate 120");
        TestServer.run("/invasion end");
        assertEquals(Invasion.State.ENDING, going.state());
        // A notice of 120 is cut to 50 by the withdrawal, and the gate withdrawal count rises to
        // 1.
        assertEquals(50, seen().notice[InvasionKind.GATE.ordinal()]);
        assertEquals(1, seen().withdrew[InvasionKind.GATE.ordinal()]);
        // 400 ticks are enough for the ending invasion to be removed from the data.
        TestServer.tick(400);
        assertTrue(data().all().isEmpty());
    }

    @Test
    void endDealtClearsTheNoticeWithoutAWithdrawal() {
        TestServer.run("/invasion begin gate");
        TestServer.run("/invasion notice Dev gate 120");
        TestServer.run("/invasion end dealt");
        // "end dealt" wipes the gate notice to 0 and counts no withdrawal.
        assertEquals(0, seen().notice[InvasionKind.GATE.ordinal()]);
        assertEquals(0, seen().withdrew[InvasionKind.GATE.ordinal()]);
    }

    @Test
    void warnMarksThePlayerSought() {
        TestServer.run("/invasion warn Dev whorl");
        assertEquals(InvasionKind.WHORL, seen().soughtBy());
    }

    @Test
    void hurryMakesTheWarningDueAndEndsTheRest() {
        TestServer.run("/invasion warn Dev whorl");
        // Sets a rest 5000 ticks ahead so the test can show that hurry clears it.
        seen().restUntil = player.server.overworld().getGameTime() + 5000;
        TestServer.run("/invasion hurry Dev");
        // Hurry makes the warning due at the present game time.
        assertEquals(player.server.overworld().getGameTime(), seen().dueAfter);
        assertEquals(0, seen().restUntil);
    }

    @Test
    void forgetDropsTheWarning() {
        TestServer.run("/invasion warn Dev whorl");
        TestServer.run("/invasion forget Dev");
        assertNull(seen().soughtBy());
    }

    @Test
    void restEndsTheRest() {
        seen().restUntil = player.server.overworld().getGameTime() + 5000;
        TestServer.run("/invasion rest Dev");
        assertEquals(0, seen().restUntil);
    }

    @Test
    void noticeSetsOneKindsNotice() {
        // Read first so the test can show that the command changes mire's notice only.
        int gate = seen().notice[InvasionKind.GATE.ordinal()];
        TestServer.run("/invasion notice Dev mire 120");
        assertEquals(120, seen().notice[InvasionKind.MIRE.ordinal()]);
        assertEquals(gate, seen().notice[InvasionKind.GATE.ordinal()]);
    }

    @Test
    void phaseRaisedBringsAWave() {
        TestServer.run("/invasion begin gate");
        Invasion going = data().all().get(0);
        // The reply names the new phase, and the invasion takes it; the phase can be set back down
        // to 1 as well.
        assertTrue(TestServer.run("/invasion phase 3").contains("phase 3"));
        assertEquals(3, going.phase());
        TestServer.run("/invasion phase 1");
        assertEquals(1, going.phase());
    }

    @Test
    void hurtWoundsTheFirstStandingPart() {
        TestServer.run("/invasion begin gate");
        Invasion going = data().all().get(0);
        // After 200 ticks the invasion is still whole, with healthLeft at 1, before the hurt is
        // dealt.
        TestServer.tick(200);
        assertEquals(1f, going.healthLeft());
        TestServer.run("/invasion hurt 50");
        assertTrue(going.healthLeft() < 1f, "health " + going.healthLeft());
    }

    @Test
    void noiseSetsThePlayersNoise() {
        TestServer.run("/invasion noise Dev 42.5");
        assertEquals(42.5f, Noise.of(player));
    }

    @Test
    void standInsSwitch() {
        TestServer.run("/invasion standins true");
        assertTrue(InvasionCommand.standIns());
        TestServer.run("/invasion standins false");
        assertFalse(InvasionCommand.standIns());
    }

    @Test
    void refusals() {
        // An unknown kind is refused with the four known names: gate, mire, viscera and whorl.
        assertTrue(TestServer.run("/invasion begin shoggoth").contains("No such Old One: gate, mire, viscera or whorl."));
        assertTrue(TestServer.run("/invasion warn Dev shoggoth").contains("No such Old One"));
        // The refused warning leaves the player unsought.
        assertNull(seen().soughtBy());
        assertTrue(TestServer.run("/invasion end").contains("No invasion near."));
        assertTrue(TestServer.run("/invasion phase 2").contains("No invasion near."));
        assertTrue(TestServer.run("/invasion hurt 5").contains("No invasion near."));
        // Notice is bounded at 250 by the integer argument, so 251 is refused before the command
        // runs.
        assertTrue(TestServer.run("/invasion notice Dev mire 251").contains("Integer must not be more than 250"));
        player.teleportTo(player.server.getLevel(ModDimensions.ELDRITCH_DEEP), X + 0.5, 70, Z + 0.5, 0f, 0f);
        assertTrue(TestServer.run("/invasion begin gate").contains("only in the overworld"));
        player.teleportTo(player.server.overworld(), X + 0.5, -60, Z + 0.5, 0f, 0f);
        // Peaceful difficulty refuses a begin; NORMAL is put back straight after the check.
        player.server.setDifficulty(Difficulty.PEACEFUL, true);
        assertTrue(TestServer.run("/invasion begin gate").contains("not in a world at peace"));
        player.server.setDifficulty(Difficulty.NORMAL, true);
        // None of the refused begins left an invasion behind.
        assertTrue(data().all().isEmpty());
        TestServer.run("/invasion begin gate");
        // A second begin is refused while one is running, and the count stays at 1.
        assertTrue(TestServer.run("/invasion begin mire").contains("another invasion (#"));
        assertEquals(1, data().all().size());
        // hanging far above the ground, no ground lies within its reach
        TestServer.run("tp 5600 0 5600");
        TestServer.tick(1);
        assertTrue(TestServer.run("/invasion begin mire").contains("nowhere near Dev it can reach up"));
        assertEquals(1, data().all().size());
    }
}
