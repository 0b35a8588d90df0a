/*
 * Drives the /oldone oldest subcommands on the shared test server and checks each one against the
 * boss entity's state or the words the command answers with. Most tests begin with oldest(), which
 * waits out an ending or withdrawing boss, wakes a new one in copy 3 if there is none, waits for
 * it to fight and puts the player back in copy 3's Round. That way each test starts from a
 * fighting boss whatever ran before it. The win and withdraw tests leave the boss ending or
 * withdrawing, and the next oldest() call waits that out before waking another. home() runs after
 * all the tests, waits out any ending and sends the player home.
 */
package com.pelnovex.binding.oldone.oldest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.kin.ChanterEntity;
import com.pelnovex.binding.oldone.oldest.client.OldestClient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Old One's fights run in copy 3's Round, apart from the copy the Whorl's own tests lay. */
class OldestCommandTest {
    /**
     * Most lookups, gotos and the Chanter count use this copy; the build test uses copy 5 so that
     * copy 3's boss is left alone.
     */
    private static final int COPY = 3;

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /** The Old One fighting in copy 3, waking a fresh one (and waiting out its waking) when there is none. */
    private static OldestEntity oldest() {
        // One that is ending or withdrawing is let go first.
        for (int i = 0; i < 1200 && OldestEntity.in(COPY) != null && OldestEntity.in(COPY).mode() > OldestEntity.FIGHT; i++) {
            // Ticks one at a time until there is no boss in the copy or its mode is back at FIGHT
            // or lower; the 1200-tick cap stops a boss that never leaves from hanging the test,
            // and the code below then goes on with whatever is there.
            TestServer.tick(1);
        }
        OldestEntity o = OldestEntity.in(COPY);
        // A missing, removed or sleeping boss all call for a new fight, and goto comes first
        // because open wakes the boss in the Round the player stands in.
        if (o == null || o.isRemoved() || o.mode() == OldestEntity.ASLEEP) {
            TestServer.run("/oldone oldest goto " + COPY);
            TestServer.run("/oldone oldest open");
        }
        for (int i = 0; i < 400 && (OldestEntity.in(COPY) == null || OldestEntity.in(COPY).mode() != OldestEntity.FIGHT); i++) {
            // Waits up to 400 ticks for WAKING to give way to FIGHT; if it takes longer, the
            // entity returned is still waking and the asserts on FIGHT in the tests will catch
            // that.
            TestServer.tick(1);
        }
        o = OldestEntity.in(COPY);
        // The player may have been left elsewhere, for example by copy 5's goto in the build test,
        // so goto is run again whenever the player is outside the realm or in another copy.
        if (!BackOfSky.isRealm(player().level()) || WhorlLayout.copyAt(player().blockPosition()) != COPY) {
            TestServer.run("/oldone oldest goto " + COPY);
        }
        return o;
    }

    /** The Chanters standing (not crumbling) round copy 3's Round. */
    private static long chanters() {
        // AABB(BlockPos) is the one-block box at the centre, so the inflate gives a search box 129
        // blocks wide and 321 tall; Chanters in their CRUMBLE state are left out of the count.
        return TestServer.get().server().getLevel(BackOfSky.LEVEL).getEntitiesOfClass(ChanterEntity.class,
                new AABB(WhorlLayout.centre(COPY)).inflate(64, 160, 64)).stream()
                .filter(c -> c.state() != ChanterEntity.CRUMBLE).count();
    }

    /**
     * Runs once after every test in the class, with the same 1200-tick wait as oldest(), and sends
     * the player home only when they are still in the realm.
     */
    @AfterAll
    static void home() {
        // An ending still running would hand its rewards to the player in some later test.
        for (int i = 0; i < 1200 && OldestEntity.in(COPY) != null && OldestEntity.in(COPY).mode() > OldestEntity.FIGHT; i++) {
            TestServer.tick(1);
        }
        if (BackOfSky.isRealm(player().level())) {
            TestServer.run("/whorl home");
            TestServer.tick(2);
        }
    }

    /**
     * A boss that is waking or fighting (mode at most FIGHT) is withdrawn first, and the loop then
     * waits for it to be gone, so open has to wake a fresh one whose mode right after is WAKING.
     */
    @Test
    void openWakesItInTheRoundThePlayerStandsIn() {
        OldestEntity old = OldestEntity.in(COPY);
        if (old != null && old.mode() <= OldestEntity.FIGHT) {
            TestServer.run("/oldone oldest goto " + COPY);
            TestServer.run("/oldone oldest withdraw");
        }
        for (int i = 0; i < 1200 && OldestEntity.in(COPY) != null; i++) {
            TestServer.tick(1);
        }
        TestServer.run("/oldone oldest goto " + COPY);
        assertTrue(TestServer.run("/oldone oldest open").contains("Copy " + COPY + "'s Round: it wakes"));
        OldestEntity o = OldestEntity.in(COPY);
        assertNotNull(o);
        assertEquals(OldestEntity.WAKING, o.mode());
        assertEquals(COPY, o.copy());
    }

    @Test
    void buildLaysARoundAndGotoAndLeavePutThePlayerOnAndOffItsRim() {
        assertTrue(TestServer.run("/oldone oldest build 5").contains("Laying copy 5's Round"));
        TestServer.tick(5);
        assertTrue(TestServer.run("/oldone oldest goto 5").contains("On the rim of copy 5's Round"));
        assertTrue(BackOfSky.isRealm(player().level()));
        assertEquals(5, WhorlLayout.copyAt(player().blockPosition()));
        assertTrue(TestServer.run("/oldone oldest leave").contains("Set outside the Round"));
        // leave sets the player 43.5 blocks toward positive Z from the Round's centre; with a
        // centre Z of 1000 the player's Z would be 1043.5.
        assertEquals(WhorlLayout.centre(5).getZ() + 43.5, player().getZ(), 0.01);
    }

    @Test
    void movementSetsItsHealthJustUnderThatMovement() {
        OldestEntity o = oldest();
        TestServer.run("/oldone oldest movement 2");
        // The expected health is max(2, maxHealth × movementII − 1): a max health of 400 with a
        // movementII of 0.5 gives 199, and a result below 2 is raised to 2.
        assertEquals(Math.max(2F, o.getMaxHealth() * OldestTuning.get().movementII() - 1F), o.getHealth(), 0.01F);
    }

    @Test
    void sleepSetsHowDeepItSleeps() {
        OldestEntity o = oldest();
        assertTrue(TestServer.run("/oldone oldest sleep 40").contains("Its sleep: 40.0"));
        assertEquals(40F, o.sleepNow(), 0.01F);
    }

    @Test
    void attackRunsAReflexOnlyWhileItFightsAndNamesUnknownOnes() {
        OldestEntity o = oldest();
        assertEquals(OldestEntity.FIGHT, o.mode());
        TestServer.run("/oldone oldest attack flinch 1");
        // The reflex is read straight after the command, with no tick between, so the command
        // itself must start the reflex.
        assertNotEquals(OldestEntity.R_NONE, o.reflex());
        assertTrue(TestServer.run("/oldone oldest attack dance").contains("No such reflex: dance"));
    }

    @Test
    void hurtLandsABlowOnASideAsThePlayer() {
        OldestEntity o = oldest();
        TestServer.run("/oldone oldest sleep 90");
        float before = o.getHealth();
        String said = TestServer.run("/oldone oldest hurt 10 1");
        assertTrue(said.contains("A blow of 10.0 on side 1: "), said);
        // Either outcome of the blow passes, as long as the reply and the health agree: a reply
        // ending in ": nothing" must leave the health unchanged, and any other reply must change
        // it.
        assertEquals(said.contains(": nothing"), o.getHealth() == before, said);
    }

    @Test
    void playHasThePlayerPlayAKey() {
        oldest();
        assertTrue(TestServer.run("/oldone oldest play Dev 0 2").contains("Dev plays Key 0"));
    }

    @Test
    void chantersSetsChantersAtTheirKeys() {
        oldest();
        assertTrue(TestServer.run("/oldone oldest chanters 2").contains("2 Chanters at their Keys"));
        // Counting checks the Chanters in the world, not just the reply; setting 0 afterwards
        // takes them away again for the tests that follow.
        assertEquals(2, chanters());
        TestServer.run("/oldone oldest chanters 0");
        assertEquals(0, chanters());
    }

    @Test
    void rawMakesASideRaw() {
        OldestEntity o = oldest();
        TestServer.run("/oldone oldest raw 2");
        assertEquals(2, o.rawSide());
    }

    @Test
    void pauseTogglesItsOwnReflexes() {
        OldestEntity o = oldest();
        // paused is read as a field; toggling twice returns it to where it was, so later tests
        // find the boss's reflexes as before.
        boolean was = o.paused;
        TestServer.run("/oldone oldest pause");
        assertNotEquals(was, o.paused);
        TestServer.run("/oldone oldest pause");
        assertEquals(was, o.paused);
    }

    @Test
    void infoReportsTheOldOneInItsCopy() {
        OldestEntity o = oldest();
        String said = TestServer.run("/oldone oldest info");
        assertTrue(said.contains("The Old One in copy " + COPY + ": mode "), said);
        assertTrue(said.contains(String.format("health %.0f/", o.getHealth())), said);
    }

    @Test
    void thingsMooringsGrowsItsMooringsAndBreakBreaksOne() {
        OldestEntity o = oldest();
        TestServer.run("/oldone oldest things moorings");
        // Right after things moorings, Mooring 0 is not standing yet; 61 ticks later three stand,
        // and breaking one leaves two.
        assertTrue(TestServer.run("/oldone oldest things break 0").contains("Mooring 0 isn't standing"));
        TestServer.tick(61);
        assertEquals(3, o.standingMoorings());
        assertTrue(TestServer.run("/oldone oldest things break 0").contains("Mooring 0 breaks"));
        assertEquals(2, o.standingMoorings());
    }

    @Test
    void thingsRingAndEmberAndDefendAnswerForTheFight() {
        oldest();
        assertTrue(TestServer.run("/oldone oldest things ring 0 Dev").contains("Bell 0 struck"));
        assertTrue(TestServer.run("/oldone oldest things ember 0 Dev").contains("An ember at tear 0 ("));
        assertTrue(TestServer.run("/oldone oldest defend home").contains("Every defender goes home"));
        assertTrue(TestServer.run("/oldone oldest defend 1 Dev").contains("Key 1's Chanter"));
    }

    @Test
    void aReelingPlayersViewNarrowsByTheFovEffectOption() {
        ResourceLocation reel = ResourceLocation.fromNamespaceAndPath("binding", "chanter_reel");
        AttributeInstance speed = player().getAttribute(Attributes.MOVEMENT_SPEED);
        // An ADD_MULTIPLIED_TOTAL of −1.0 multiplies the final speed by 1 + (−1) = 0, the reel
        // modifier the client handler looks for.
        speed.addTransientModifier(new AttributeModifier(reel, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        try {
            ComputeFovModifierEvent event = new ComputeFovModifierEvent(player(), 1.0F);
            // The handler is called directly with a starting modifier of 1.0, so the 0.92 expected
            // is the narrowing alone.
            OldestClient.onFov(event);
            assertEquals(0.92F, event.getNewFovModifier(), 0.001F);
        } finally {
            // Removed in finally so that a failed assert still gives the shared player back their
            // normal speed.
            speed.removeModifier(reel);
        }
    }

    @Test
    void surveyReportsTheRoundsLightAndDumpWritesItToAFile() throws Exception {
        oldest();
        String said = TestServer.run("/oldone oldest survey " + COPY);
        assertTrue(said.contains("Copy " + COPY + "'s Round: "), said);
        assertTrue(said.contains("Keys (from where you stand to play one, to its keys): "), said);
        said = TestServer.run("/oldone oldest survey " + COPY + " dump");
        // 27 is the length of "Wrote the Round's light to ", so what follows it is the path of the
        // written file.
        String file = said.substring(said.indexOf("Wrote the Round's light to ") + 27).trim();
        assertTrue(Files.size(Path.of(file)) > 0);
    }

    @Test
    void forgetForgetsThePhaseOneWins() {
        TestServer.run("/oldone oldest forget");
        assertFalse(OldestFights.anyWon(TestServer.get().server()));
    }

    @Test
    void winStillsIt() {
        OldestEntity o = oldest();
        assertTrue(TestServer.run("/oldone oldest win").contains("It goes still"));
        // The boss is left ENDING; the next oldest() call waits for that to pass before waking a
        // new one.
        assertEquals(OldestEntity.ENDING, o.mode());
    }

    @Test
    void withdrawPutsItBackToSleep() {
        OldestEntity o = oldest();
        assertTrue(TestServer.run("/oldone oldest withdraw").contains("It sleeps on"));
        // The boss is left WITHDRAWing, which the next oldest() call also waits out.
        assertEquals(OldestEntity.WITHDRAW, o.mode());
    }
}
